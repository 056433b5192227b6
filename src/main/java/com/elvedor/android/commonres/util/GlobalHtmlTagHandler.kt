/*
 * Html.fromHtml calls handleTag for tags it does not know itself. Here only hLight is acted on: an
 * opening tag records the current output length on a stack, and the closing tag pops it and
 * colours the text between with the highlight colour. replaceEmToHLightTag is meant to run on the
 * source first, so em text gets this colour rather than Html's own em styling. Attribute values
 * are also read from the parser on every tag.
 */
package com.elvedor.android.commonres.util

import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import com.elvedor.android.commonres.R

import io.galvafen.library.mvp.util.UIUtils

import java.util.Stack

import org.xml.sax.XMLReader

/**
 * html标签处理类
 */
class GlobalHtmlTagHandler : Html.TagHandler {

    companion object {
        /**
         *<hLight> 标签
         */
        const val TAG_HIGH_LIGHT = "hLight"

        /**
         * Only the exact lowercase em tags are replaced, e.g. "<em>ab</em>" becomes
         * "<hLight>ab</hLight>"; null input yields an empty string.
         */
        fun replaceEmToHLightTag(resource: String?): String {
            return if (resource != null) {
                val tmp = resource.replace("<em>", "<hLight>")
                tmp.replace("</em>", "</hLight>")
            } else {
                ""
            }

        }

        /**
         * Returns the span of the given kind that comes last in getSpans order over the whole
         * text, or null when there is none.
         */
        private fun <T> getLast(text: Spanned, kind: Class<T>): T? {
            val objs = text.getSpans(0, text.length, kind)
            return if (objs.isEmpty()) {
                null
            } else objs[objs.size - 1]
        }

    }


    /**
     * Created on first use. The stack lets nested hLight tags pair correctly:
     * "<hLight>ab<hLight>c</hLight></hLight>" pushes 0 and 2, then the closings pop 2 (span 2..3)
     * and 0 (span 0..3).
     */
    private var startIndex: Stack<Int>? = null

    private fun getIndexStack(): Stack<Int> {
        if (startIndex == null) {
            startIndex = Stack<Int>()
        }
        return startIndex!!
    }

    /**
     * Filled by processAttributes and never cleared, so entries persist across tags and a later
     * attribute with the same name overwrites an earlier one.
     */
    private val attributes = HashMap<String, String>()
    private val highlightColor: Int = UIUtils.getColor(R.color.common_fade_blue)
    private val hrefLinkColor: Int = UIUtils.getColor(R.color.common_blue)

    /**
     * Runs for opening and closing tags alike; the tag name match ignores case.
     */
    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        processAttributes(xmlReader)
        if (tag.equals(TAG_HIGH_LIGHT, ignoreCase = true)) {
            if (opening) {
                handleStartHighLightTag(tag, output, xmlReader)
            } else {
                handleEndHighLightTag(tag, output, xmlReader)
            }
        }
    }

    private fun handleStartHighLightTag(tag: String, output: Editable, xmlReader: XMLReader) {
        getIndexStack().push(output.length)

    }

    private fun handleEndHighLightTag(tag: String, output: Editable, xmlReader: XMLReader) {
        val highLightSpan = ForegroundColorSpan(highlightColor)
        // Expects a matching opening tag to have pushed first. EXCLUSIVE_EXCLUSIVE keeps text
        // inserted later at either edge outside the highlight.
        output.setSpan(highLightSpan, getIndexStack().pop(), output.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    }


    /**
     * Reads the parser's private fields by reflection; any failure, such as a missing field or a
     * failed cast, is swallowed and leaves the map as it was.
     */
    private fun processAttributes(xmlReader: XMLReader) {
        try {
            // "theNewElement" is the element currently being parsed by the XMLReader
            val elementField = xmlReader.javaClass.getDeclaredField("theNewElement")
            elementField.isAccessible = true
            val element = elementField.get(xmlReader)
            // element has a member attribute "theAtts" of class Attributes
            val attsField = element.javaClass.getDeclaredField("theAtts")
            attsField.isAccessible = true
            val atts = attsField.get(element)
            // "data" is a member attribute of the Attributes class
            val dataField = atts.javaClass.getDeclaredField("data")
            dataField.isAccessible = true
            val data = dataField.get(atts) as Array<String>
            val lengthField = atts.javaClass.getDeclaredField("length")
            lengthField.isAccessible = true
            val len = lengthField.get(atts) as Int

            /*
             * data (array of strings) holds five entries per attribute:
             * data[0] = uri data[1] = localName data[2] = qName data[3] = type
             * data[4] = value - loop thru the data and store name and value
             * of each attribute for later
             */
            for (i in 0 until len) {
                // Five entries per attribute, so attribute i has its name at i*5+1 and its value
                // at i*5+4, e.g. i = 1 reads data[6] and data[9].
                attributes[data[i * 5 + 1]] = data[i * 5 + 4]
            }
        } catch (e: Exception) {

        }
    }

}
