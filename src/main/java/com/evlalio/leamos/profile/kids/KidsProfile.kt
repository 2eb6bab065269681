/*
 * Carries the server's kids flag; KidsUtils treats only 1 as enabled.
 */
package com.evlalio.leamos.profile.kids

class KidsProfile (

    val kids : Int

)
