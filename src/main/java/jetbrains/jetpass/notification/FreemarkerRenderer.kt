package jetbrains.jetpass.notification

import java.io.StringWriter

import freemarker.template.Configuration

/**
 * Renders the mail templates that ship in the resources under jetbrains/jetpass/notification/templates.
 * Templates are loaded once and kept until clearCache().
 */
class FreemarkerRenderer {
    /**
     * VERSION_2_3_32 fixes how templates behave; raising it may change how the .ftlh templates
     * render.
     */
    private val configuration = Configuration(Configuration.VERSION_2_3_32).apply {
        // Names are relative to this classpath folder, so "invite.ftlh" alone is enough.
        setClassForTemplateLoading(FreemarkerRenderer::class.java, "/jetbrains/jetpass/notification/templates")
        defaultEncoding = "UTF-8"
    }

    fun render(templateName: String, model: Map<String, Any?>): String {
        val out = StringWriter()
        configuration.getTemplate(templateName).process(model, out)
        return out.toString()
    }

    /** Drops the loaded templates, so each is loaded anew at its next use. */
    fun clearCache() {
        configuration.clearTemplateCache()
    }
}
