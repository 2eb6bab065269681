/*
 * Pages the library between two tabs, books at position 0 and audiobooks at position 1, each shown
 * by a ReadingBooksFragment for the matching Types value.
 */
package com.evlalio.leamos.library.adapters

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.evlalio.leamos.R
import com.evlalio.leamos.library.ReadingBooksFragment
import com.evlalio.leamos.library.utils.Types

class LibraryPagerAdapter(val ctx: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getCount() = 2 //TODO: MAGIC NUMBER

    /**
     * Any position outside 0 and 1 falls back to the books title, and getItem falls back to the
     * books fragment in the same way.
     */
    override fun getPageTitle(position: Int) = when (position) {
        0 -> ctx.resources.getText(R.string.home_books_tab)
        1 -> ctx.resources.getText(R.string.home_audio_tab)
        else -> ctx.resources.getText(R.string.home_books_tab)
    }

    override fun getItem(position: Int) = when (position) {
        0 -> ReadingBooksFragment.newInstance(Types.BOOKS)
        1 -> ReadingBooksFragment.newInstance(Types.AUDIO)
        else -> ReadingBooksFragment.newInstance(Types.BOOKS)
    }
}
