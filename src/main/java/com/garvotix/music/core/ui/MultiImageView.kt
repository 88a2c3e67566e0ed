/*
 * Builds a cover collage of up to nine images in a square grid of three rows inside a given
 * parent. Callers add image addresses with addSource, then call draw, which picks a list and shows
 * it as 1, 2x2 or 3x3 tiles. clearSources empties both lists before refilling, otherwise they keep
 * growing. Each tile loads at the cover size divided by the grid side, from cache only when the
 * app is offline.
 */
package com.garvotix.music.core.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.ImageManager
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.android.synthetic.main.multi_imageview.view.*
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent
import kotlin.math.sqrt

class MultiImageView(context: Context,val parent:ViewGroup,private val coverWidth:Int,private val coverHeight:Int) : KoinComponent {

    private val prefs: Prefs by lazy{
        getKoin().instanceRegistry.resolve<Prefs>(InstanceRequest("", Prefs::class, null, emptyParameterDefinition()))
    }
    /**
     * Every added address in order, repeats included; uniqueImageUrls keeps only the first
     * occurrence of each.
     */
    private val imageUrls = ArrayList<String>()
    private val uniqueImageUrls = ArrayList<String>()
    private val imageviews = ArrayList<SimpleDraweeView>()
    private val rows = ArrayList<LinearLayout>()
    /**
     * Inflated with attachToRoot set, which returns the parent itself, so the lookups in init
     * search the whole parent.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.multi_imageview,parent,true)

    init {
        with(view){
            imageviews.add(image_1)
            imageviews.add(image_2)
            imageviews.add(image_3)
            imageviews.add(image_4)
            imageviews.add(image_5)
            imageviews.add(image_6)
            imageviews.add(image_7)
            imageviews.add(image_8)
            imageviews.add(image_9)
            rows.add(row_1)
            rows.add(row_2)
            rows.add(row_3)
        }

    }

    fun addSource(url: String){
        if (!uniqueImageUrls.contains(url)) {
            uniqueImageUrls.add(url)
        }
        imageUrls.add(url)
    }

    fun clearSources() {
        imageUrls.clear()
        uniqueImageUrls.clear()
    }

    fun draw(){
        val collection: ArrayList<String> =
        preferableCollection()

        val suitableCount = getSuitableCount(collection.size)
        // Grid side: 9 tiles give 3, 4 give 2, 1 gives 1 and 0 gives 0; with 0 no tile loads, so
        // the sizes below are never divided by zero.
        val k = sqrt(suitableCount.toFloat()).toInt()

        setVisibilityToRows(suitableCount)
        for(index in imageviews.indices){
            if(index<suitableCount){
                imageviews[index].visibility = View.VISIBLE
                ImageManager.setImage(

                    collection[index]
                    ,imageviews[index]
                    ,coverWidth / k
                    ,coverHeight / k
                    ,ResizeType.resize
                    ,R.drawable.stub_track_cover
                    ,rounded = false
                    ,circle = false,
                    onlyCache = prefs.isOffline
                )
            }else if(index>0){
                imageviews[index].visibility = View.GONE
            }

        }
        // The first tile is never hidden, so with no images it stays visible and shows the
        // playlist placeholder.
        if(suitableCount==0){
            imageviews[0].setImageResource(R.drawable.stub_playlist_cover)
        }
    }

    // при 6–8 уникальных изображениях дополняем их повторяющимися, чтобы заполнить сетку
    private fun preferableCollection(): ArrayList<String> =
        if (uniqueImageUrls.size in 6..8 && imageUrls.size >= 9) {
            // Each repeated address adds every one of its occurrences, so this branch yields at
            // least nine entries: 8 unique among 9 addresses give 8 plus 2 duplicates, 10 entries,
            // drawn as 9 tiles.
            val collection = ArrayList<String>()
            collection.addAll(uniqueImageUrls)
            val duplicates = ArrayList<String>()
            for (url in imageUrls) {
                if (imageUrls.filter { it == url }.count() > 1) {
                    duplicates.add(url)
                }
            }
            collection.addAll(duplicates)
            collection
        } else {
            // Four or more unique addresses are used without repeats; fewer fall back to the raw
            // list, so A, A, B gives three entries and one tile showing A.
            if (uniqueImageUrls.size >= 4) {
                uniqueImageUrls
            } else imageUrls
        }


    private fun setVisibilityToRows(count:Int){
        assert(listOf(0,1,4,9).contains(count))

        // The first row shows for any count, the second for 4 or 9, the third only for 9.
        rows[0].visibility = View.VISIBLE
        rows[1].visibility = if(count>2) View.VISIBLE else View.GONE
        rows[2].visibility = if(count<=6) View.GONE else View.VISIBLE
    }

    /**
     * Rounds down to a square grid size: 2 or 3 give 1, 5 to 8 give 4, and 10 or more give 9.
     */
    private fun getSuitableCount(itemsCount:Int) = when(itemsCount){
        0,1,4,9 -> itemsCount
        in 0..3-> 1
        in 4..8 -> 4
        else -> 9

    }
}
