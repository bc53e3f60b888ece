/*
 * Turns each ChineseEntity into a search row that shows its word and pinyin, and passes a tap on
 * the row to the listener given in the constructor, with fast repeated taps filtered out.
 */
package com.lanralix.android.chinese.writing.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.drakeet.multitype.ItemViewBinder
import com.lanralix.android.chinese.writing.R
import com.lanralix.android.chinese.writing.entity.ChineseEntity
import com.lanralix.android.chinese.writing.utils.FastClickUtil

class SearchBinder(private val wordItemClickListener:WordItemClickListener):ItemViewBinder<ChineseEntity,SearchBinder.WordHolder>() {

    /**
     * SearchActivity implements this to open the entity that was tapped.
     */
    interface WordItemClickListener{
        fun onWordClick(chineseEntity: ChineseEntity)
    }
    inner class WordHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val wordView: AppCompatTextView = itemView.findViewById(R.id.item_main_word_view)
        val pinyinView: AppCompatTextView = itemView.findViewById(R.id.item_main_pinyin_view)
    }
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): WordHolder {
        val view = inflater.inflate(R.layout.item_search_word, parent, false)
        return WordHolder(view)
    }

    /**
     * The click listener is set again on every bind, so a recycled row always reports the item it
     * currently shows.
     */
    override fun onBindViewHolder(holder: WordHolder, item: ChineseEntity) {
        holder.wordView.text = item.word
        holder.pinyinView.text = item.pinyin
        //条目点击
        holder.itemView.setOnClickListener {
            //防快速多次点击
            if (FastClickUtil.isNotFastClick()) {
                wordItemClickListener.onWordClick(item)
            }
        }
    }
}
