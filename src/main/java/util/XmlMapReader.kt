/*
 * Turns an XML resource of entry elements into a string map that keeps insertion order, walking
 * the pull parser's events once. Each entry start tag stores its key attribute, text is collected
 * until the matching end tag, and then the trimmed text is stored under that key. A missing
 * resource, a parse error or an I/O error is logged and gives null instead of a partly filled map.
 */
package util

import android.content.Context
import android.content.res.Resources
import app.platform.Logger
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Reads a res/xml map resource of the form <map><entry key="name">value</entry></map>.
 */
object XmlMapReader {

    /**
     * Returns the entries in file order, or null when the resource is missing or malformed.
     */
    @JvmStatic
    fun read(context: Context, resId: Int): MutableMap<String, String>? {
        val map = LinkedHashMap<String, String>()
        return try {
            // use closes the parser on every exit, including the exceptions caught below.
            context.resources.getXml(resId).use { parser ->
                var key: String? = null
                var value = StringBuilder()
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> if (parser.name == "entry") {
                            key = parser.getAttributeValue(null, "key")
                            // A fresh builder for each entry keeps one entry's text out of the
                            // next entry's value.
                            value = StringBuilder()
                        }
                        // Text outside an entry is dropped because key is null there, and so is
                        // text in an entry that has no key attribute.
                        XmlPullParser.TEXT -> if (key != null) value.append(parser.text)
                        XmlPullParser.END_TAG -> if (parser.name == "entry" && key != null) {
                            // A repeated key overwrites the earlier value but keeps its first
                            // position in the LinkedHashMap.
                            map[key] = value.toString().trim()
                            key = null
                        }
                    }
                    event = parser.next()
                }
            }
            map
        } catch (e: Resources.NotFoundException) {
            Logger.logError(e)
            null
        } catch (e: XmlPullParserException) {
            Logger.logError(e)
            null
        } catch (e: IOException) {
            Logger.logError(e)
            null
        }
    }
}
