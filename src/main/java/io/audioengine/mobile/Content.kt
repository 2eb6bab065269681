package io.audioengine.mobile

/**
 * A title as the content server describes it; only id is required. Its chapters come with it from
 * the content endpoint and are stored beside it.
 */
data class Content(
    val id: String = "",
    val title: String? = null,
    val subTitle: String? = null,
    val description: String? = null,
    val coverUrl: String? = null,
    val abridgement: String? = null,
    val publisher: String? = null,
    val language: String? = null,
    val size: Long = 0,
    val runtime: String? = null,
    val copyright: String? = null,
    val commonCore: Boolean = false,
    val chapterized: Boolean = false,
    val gradeLevel: String? = null,
    val sampleUrl: String? = null,
    val series: String? = null,
    val titleAcquisitionStatus: String? = null,
    val streetDate: String? = null,
    val timesBestsellerDate: String? = null,
    val metadataSig: String? = null,
    val chapters: List<Chapter> = emptyList()
) {

    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getId()"))
    fun id() = id

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }

    class Builder {
        private var id: String = ""

        fun id(id: String) = apply { this.id = id }

        fun build() = Content(id)
    }
}
