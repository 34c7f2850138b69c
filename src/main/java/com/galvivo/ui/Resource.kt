/*
 * Resolves Android resources by name through getIdentifier, reads and writes files through
 * FileStorage, turns XML into a JSONObject with a SAX handler, and starts Universal Image Loader
 * requests with logging listeners. Most lookups use the Context passed in. getDimensionPixelSize
 * and the one-argument getString instead read values from Configuration.resourceContext and return
 * 0 or null when it is unset. Within the XML parse, readXmlToJSON creates a fresh SAXJsonParser
 * for each call and reads its json field only after the parser has reached endDocument.
 */
package com.galvivo.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.prilerex.hivecore.FileStorage
import com.prilerex.hivecore.Logger
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import java.io.File
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

object Resource {

    /**
     * Like the other get*Id helpers, this uses getIdentifier, which returns 0 when the context's
     * package has no resource of that type and name.
     */
    fun getAnimId(context: Context, name: String): Int = context.resources.getIdentifier(name, "anim", context.packageName)

    fun getDrawableId(context: Context, name: String): Int = context.resources.getIdentifier(name, "drawable", context.packageName)

    fun getViewId(context: Context, name: String): Int = context.resources.getIdentifier(name, "id", context.packageName)

    fun getLayoutId(context: Context, name: String): Int = context.resources.getIdentifier(name, "layout", context.packageName)

    fun getStringId(context: Context, name: String): Int = context.resources.getIdentifier(name, "string", context.packageName)

    fun getDimenId(context: Context, name: String): Int = context.resources.getIdentifier(name, "dimen", context.packageName)

    fun getStyleId(context: Context, name: String): Int = context.resources.getIdentifier(name, "style", context.packageName)

    fun getThemeName(name: String): String {
        // For example, "AppTheme" becomes "AppTheme.Light" under hiveLight, and "AppTheme.Dark"
        // for any other theme value.
        if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) return name + ".Light" else return name + ".Dark"
    }

    fun getDimensionPixelSize(context: Context, name: String): Int {
        // The id is resolved in the given context's package, but the pixel size is read from
        // Configuration.resourceContext; when that is null the result is 0.
        val dimenId = Resource.getDimenId(context, name)
        val resourceContext = Configuration.resourceContext
        if (resourceContext != null) {
            return resourceContext.resources.getDimensionPixelSize(dimenId)
        } else {
            return 0
        }
    }

    /**
     * Reflects over the app's generated R$styleable class and returns the IntArray field whose
     * name equals name exactly. It returns null when no field matches or when any error occurs,
     * such as the class not existing or the cast failing.
     */
    fun getResourceDeclareStyleableIntArray(context: Context, name: String): IntArray? {
        try {
            val rClass = Class.forName(context.packageName + ".R\$styleable")
            val allFields = rClass.fields
            for (field in allFields) {
                if (field.name == name) {
                    return field.get(null) as IntArray
                }
            }
        } catch (e: Throwable) {
        }
        return null
    }

    /**
     * Collects the attribute index fields of a styleable, for example "MyView_color" for name
     * "MyView", keyed by field name. The styleable's own array field is skipped. The match is a
     * plain prefix test, so any field that starts with the same text is included. If an exception
     * interrupts the loop, the entries collected so far are still returned.
     */
    fun getResourceDeclareStyleableIntIndexArray(context: Context, name: String): HashMap<String, Int> {
        val map = HashMap<String, Int>()
        try {
            val rClass = Class.forName(context.packageName + ".R\$styleable")
            val allFields = rClass.fields
            for (field in allFields) {
                if (field.name == name) {
                    continue
                }
                if (field.name.startsWith(name)) {
                    map.put(field.name, field.get(null) as Int);
                }
            }
        } catch (e: Throwable) {
        }
        return map
    }

    fun getString(name: String): String? {
        // Returns null when no resource context has been configured.
        val resourcesContext = Configuration.resourceContext ?: return null
        return Resource.getString(resourcesContext, name)
    }

    fun getString(context: Context, name: String): String? {
        val stringId = Resource.getStringId(context, name)
        // A positive id means the name was found; getIdentifier returns 0 otherwise.
        if (stringId > 0) {
            return context.resources.getString(stringId)
        } else {
            return null
        }
    }

    fun getString(context: Context, name: String, vararg formatArgs: Any): String? {
        val stringId = Resource.getStringId(context, name)
        if (stringId > 0) {
            // The varargs are spread into Resources.getString, which formats the string with them.
            return context.resources.getString(stringId, *formatArgs)
        } else {
            return null
        }
    }

    fun getColorId(context: Context, name: String): Int = context.resources.getIdentifier(name, "color", context.packageName)

    /**
     * getColor receives the id even when it is 0, and Resources throws NotFoundException for an
     * unknown id.
     */
    fun getColor(context: Context, name: String): Int = context.resources.getColor(getColorId(context, name))

    @JvmOverloads
    fun openRawResource(context: Context, name: String, defType: String = "raw"): InputStream? {
        val resId = context.resources.getIdentifier(name, defType,
                context.packageName)

        if (resId > 0) {
            // The caller owns the returned stream and must close it.
            return context.resources.openRawResource(resId)
        }

        return null
    }


    fun isExistFile(context: Context, fileName: String): Boolean {
        val file = File(context.filesDir, fileName)
        return FileStorage.isExistFile(file)
    }

    /**
     * Reads the whole stream as UTF-8 text, and use closes it. Returns null for a null stream or
     * when reading throws.
     */
    fun readFile(input: InputStream?): String? {
        if (input == null) return null

        return try {
            input.bufferedReader().use {
                it.readText()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun readFile(sourceFile: File): ByteArray? {
        // A missing file gives null without calling FileStorage.
        if (!sourceFile.exists()) return null
        return FileStorage.read(sourceFile)
    }

    fun writeFile(targetFile: File, jsonObject: JSONObject): Boolean {
        return writeFile(targetFile, jsonObject.toString())
    }

    fun writeFile(targetFile: File, contents: String): Boolean {
        // The text is always encoded as UTF-8 before it is handed to FileStorage.
        val bytes = contents.toByteArray(Charsets.UTF_8)
        return FileStorage.write(targetFile, bytes)
    }

    private class SAXJsonParser : DefaultHandler() {
        internal var json: JSONObject = JSONObject()

        internal var stack: ArrayList<JSONObject> = arrayListOf()

        fun attributeName(name: String): String = "@$name"

        override fun startDocument() {
            // Pushes the root holder object. Top-level elements attach to it, and endDocument pops
            // it into json.
            stack = arrayListOf()
            stack.add(0, JSONObject())
        }

        override fun endDocument() {
            json = stack.removeAt(0)
        }

        override fun startElement(
            uri: String?,
            localName: String?,
            qName: String?,
            attributes: Attributes?
        ) {
            val element = JSONObject()

            if (attributes != null) {
                val len = attributes.length
                if (len > 0) {
                    var i = 0
                    do {
                        // The parser is namespace aware, so local names are used and any prefix is
                        // left out of the key.
                        val key = attributeName(attributes.getLocalName(i))
                        val value = attributes.getValue(i)
                        try {
                            element.put(key, value)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        ++i
                    } while (i < len)
                }
            }
            // Pushes the element so that its text and its children's endElement calls attach to
            // it.
            stack.add(0, element)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            // Pops the element that has just closed, so stack[0] is now its parent.
            var currentValue: Any? = stack.removeAt(0)

            try {
                if (currentValue is JSONObject && currentValue.has(TEXTKEY)) {
                    // The trim removes every character up to and including space, which covers
                    // tabs and newlines.
                    val text = currentValue.getString(TEXTKEY).trim { it <= ' ' }
                    if (currentValue.length() == 1) {
                        // 내부에 속성이 없고 텍스트만 있는 경우
                        //   예) <tag>aa</tag>
                        // 텍스트 값만 넣어준다
                        currentValue = text
                    } else {
                        // 공백만 있는 텍스트 문자열은 지워 줌
                        if (text.isEmpty()) {
                            currentValue.remove(TEXTKEY)
                        }
                    }
                }
                // Children are keyed by localName. When a name repeats, the first value is moved
                // into a JSONArray. For example, <a><b>1</b><b>2</b></a> gives
                // {"a":{"b":["1","2"]}}.
                val parent = stack[0]
                if (parent.has(localName)) {
                    val value = parent.get(localName)
                    if (value is JSONArray) {
                        value.put(currentValue)
                    } else {
                        parent.put(localName, JSONArray())
                        parent.getJSONArray(localName).put(value)
                        parent.getJSONArray(localName).put(currentValue)
                    }
                } else {
                    parent.put(localName, currentValue)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * SAX may deliver one text run in several chunks, so each chunk is appended to any "_text"
         * already present. Text that lies between child elements is appended to the parent's
         * "_text" as well.
         */
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            val parent = stack[0]
            try {
                val text: String
                if (parent.has(TEXTKEY)) {
                    text = parent.getString(TEXTKEY)
                } else {
                    text = ""
                }
                // If ch is null, chunk is null and the string "null" is appended.
                val chunk = ch?.let { String(it, start, length) }
                parent.put(TEXTKEY, text + chunk)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * Warnings and recoverable errors are only printed, and parsing continues.
         */
        override fun warning(e: SAXParseException) {
            println("warning " + " e=" + e.message)
        }

        override fun error(e: SAXParseException) {
            System.err.println("error " + " e=" + e.message)
        }

        override fun fatalError(e: SAXParseException) {
            System.err.println("fatalError " + " e=" + e.message)
            // Rethrowing stops the parse. readXmlToJSON catches the exception and returns null.
            throw e
        }

        companion object {
            internal val TEXTKEY: String = "_text"
        }
    }

    fun readXmlToJSON(input: InputStream): JSONObject? {
        return try {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = true
            val saxParser = factory.newSAXParser()
            val saxJsonParser = SAXJsonParser()
            saxParser.parse(input, saxJsonParser)
            saxJsonParser.json
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Blank URIs are skipped. The loaded bitmap is not returned to the caller, and the listener
     * only logs each loading stage.
     */
    fun loadImage(uri: String, options: DisplayImageOptions) {
        if (uri.isBlank()) {
            Logger.d("Resource.loadImage() uri is blank")
            return
        }

        ImageLoader.getInstance().loadImage(uri, options, object : ImageLoadingListener {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                Logger.d("Resource.loadImage() onLoadingComplete (imageUri: ${imageUri})")
            }

            override fun onLoadingStarted(imageUri: String?, view: View?) {
                Logger.d("Resource.loadImage() onLoadingStarted (imageUri: ${imageUri})")
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                Logger.d("Resource.loadImage() onLoadingCancelled (imageUri: ${imageUri})")
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                Logger.d("Resource.loadImage() onLoadingFailed (imageUri: ${imageUri}, type: ${failReason?.type}, cause: ${failReason?.cause})")
            }
        })
    }

    /**
     * Skips blank URIs. Otherwise the loader sets the image on imageView, and the listener only
     * logs each loading stage.
     */
    fun displayImage(uri: String, imageView: ImageView) {
        if (uri.isBlank()) {
            Logger.d("Resource.displayImage() uri is blank")
            return
        }

        ImageLoader.getInstance().displayImage(uri, imageView, object : ImageLoadingListener {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                Logger.d("Resource.displayImage() onLoadingComplete (imageUri: $imageUri)")
            }

            override fun onLoadingStarted(imageUri: String?, view: View?) {
                Logger.d("Resource.displayImage() onLoadingStarted (imageUri: $imageUri)")
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                Logger.d("Resource.displayImage() onLoadingCancelled (imageUri: $imageUri)")
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                Logger.d("Resource.displayImage() onLoadingFailed (imageUri: $imageUri, type: ${failReason?.type}, cause: ${failReason?.cause})")
            }
        })
    }


}
