// Stand-in for kotlinx.dnq.XdModel (registration of the entity classes and their hierarchy): only the members this
// project calls, plus the registration entry points the start needs.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import kotlinx.dnq.util.XdPropertyCachedProvider
import java.io.File
import java.lang.reflect.Modifier
import java.net.JarURLConnection
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaGetter

/** One registered entity type with its own (not inherited) properties. */
class XdHierarchyNode(val entityType: XdEntityType<*>, val entityClass: Class<out XdEntity>) {
    var parentNode: XdHierarchyNode? = null
        internal set
    val children = mutableListOf<XdHierarchyNode>()

    class SimpleProperty(val property: KProperty1<*, *>, val delegate: XdProperty<*, *>) {
        val dbPropertyName: String get() = delegate.dbName(property)
    }

    class LinkProperty(val property: KProperty1<*, *>, val delegate: XdLink<*, *>, val owner: XdHierarchyNode) {
        val dbPropertyName: String get() = delegate.dbName(property)
    }

    val simpleProperties = LinkedHashMap<String, SimpleProperty>()
    val linkProperties = LinkedHashMap<String, LinkProperty>()

    val isAbstract: Boolean get() = Modifier.isAbstract(entityClass.modifiers)

    val entityConstructor: (Entity) -> XdEntity by lazy {
        if (isAbstract) {
            { e: Entity -> throw IllegalStateException("Entity type ${entityType.entityType} of $e is abstract") }
        } else {
            val constructor = entityClass.getConstructor(Entity::class.java)
            val create: (Entity) -> XdEntity = { e -> constructor.newInstance(e) }
            create
        }
    }

    /** This node and its ancestors, nearest first. */
    val thisAndSuperNodes: Sequence<XdHierarchyNode> get() = generateSequence(this) { it.parentNode }

    /** This node and all its descendants. */
    val thisAndSubNodes: Sequence<XdHierarchyNode> get() = sequenceOf(this) + children.asSequence().flatMap { it.thisAndSubNodes }
}

object XdModel {
    private val nodesByType = ConcurrentHashMap<String, XdHierarchyNode>()
    private val nodesByClass = ConcurrentHashMap<Class<*>, XdHierarchyNode>()
    @Volatile
    private var scanned = false

    /** The registered nodes by persistent type name. */
    val hierarchy: Map<String, XdHierarchyNode> get() = ensureScanned().let { nodesByType }

    operator fun get(entityType: String): XdHierarchyNode? = ensureScanned().let { nodesByType[entityType] }

    fun getOrThrow(entityType: String): XdHierarchyNode =
            get(entityType) ?: throw IllegalArgumentException("Entity type $entityType is not registered in XdModel")

    /** The node of the class, or of its nearest registered superclass. */
    fun getNode(entityClass: Class<*>): XdHierarchyNode? {
        ensureScanned()
        return generateSequence(entityClass) { it.superclass }.firstNotNullOfOrNull { nodesByClass[it] }
    }

    /** Registers the entity types given by their companions. */
    @Synchronized
    fun registerNodes(vararg entityTypes: XdEntityType<*>) {
        for (type in entityTypes) {
            val entityClass = type.javaClass.enclosingClass
            if (entityClass != null && XdEntity::class.java.isAssignableFrom(entityClass)) {
                @Suppress("UNCHECKED_CAST")
                registerClass(entityClass as Class<out XdEntity>)
            }
        }
        scanned = false
    }

    /** Registers every entity class (one with an XdEntityType companion) found in the given packages. */
    fun scanPackages(vararg packageNames: String, classLoader: ClassLoader = XdModel::class.java.classLoader) {
        val types = packageNames.flatMap { findClasses(it, classLoader) }.mapNotNull { entityTypeOf(it) }
        registerNodes(*types.toTypedArray())
    }

    private fun entityTypeOf(className: String): XdEntityType<*>? = try {
        val c = Class.forName(className, false, XdModel::class.java.classLoader)
        if (XdEntity::class.java.isAssignableFrom(c)) c.kotlin.companionObjectInstance as? XdEntityType<*> else null
    } catch (e: Throwable) {
        null
    }

    private fun findClasses(packageName: String, classLoader: ClassLoader): List<String> {
        val path = packageName.replace('.', '/')
        val result = mutableListOf<String>()
        for (url in classLoader.getResources(path)) {
            when (url.protocol) {
                "file" -> File(url.toURI()).walkTopDown().filter { it.isFile && it.name.endsWith(".class") }.forEach {
                    val relative = it.relativeTo(File(url.toURI())).invariantSeparatorsPath.removeSuffix(".class")
                    result.add("$packageName.${relative.replace('/', '.')}")
                }
                "jar" -> (url.openConnection() as JarURLConnection).jarFile.use { jar ->
                    jar.entries().asSequence()
                            .filter { it.name.startsWith("$path/") && it.name.endsWith(".class") }
                            .forEach { result.add(it.name.removeSuffix(".class").replace('/', '.')) }
                }
            }
        }
        return result.filter { '$' !in it }
    }

    private fun registerClass(entityClass: Class<out XdEntity>): XdHierarchyNode? {
        nodesByClass[entityClass]?.let { return it }
        val type = entityClass.kotlin.companionObjectInstance as? XdEntityType<*> ?: return null
        val node = XdHierarchyNode(type, entityClass)
        nodesByClass[entityClass] = node
        nodesByType[type.entityType] = node
        var superClass: Class<*>? = entityClass.superclass
        while (superClass != null && superClass != XdEntity::class.java && XdEntity::class.java.isAssignableFrom(superClass)) {
            @Suppress("UNCHECKED_CAST")
            val parent = registerClass(superClass as Class<out XdEntity>)
            if (parent != null) {
                node.parentNode = parent
                parent.children.add(node)
                break
            }
            superClass = superClass.superclass
        }
        return node
    }

    private fun ensureScanned() {
        if (!scanned) scanProperties()
    }

    /** Reads the property delegates of each class from an instance of a concrete class over a dummy entity. */
    @Synchronized
    private fun scanProperties() {
        if (scanned) return
        val dummy = TransientEntityImpl.dummy(PersistentEntityId(-1, -1))
        for (node in nodesByClass.values) {
            node.simpleProperties.clear()
            node.linkProperties.clear()
            val concrete = node.thisAndSubNodes.firstOrNull { !it.isAbstract } ?: continue
            val instance = try {
                concrete.entityConstructor(dummy)
            } catch (e: Throwable) {
                continue
            }
            // own properties: those of this class and of the unregistered classes between it and its parent node
            var c: Class<*>? = node.entityClass
            while (c != null && c != XdEntity::class.java && (c == node.entityClass || nodesByClass[c] == null)) {
                scanClass(node, c.kotlin, instance)
                c = c.superclass
            }
        }
        scanned = true
    }

    private fun scanClass(node: XdHierarchyNode, kClass: KClass<*>, instance: XdEntity) {
        for (property in kClass.declaredMemberProperties) {
            @Suppress("UNCHECKED_CAST")
            val p = property as KProperty1<Any, *>
            val delegate = try {
                p.isAccessible = true
                p.getDelegate(instance)
            } catch (e: Throwable) {
                null
            }.let { if (it is XdPropertyCachedProvider<*, *, *>) it.value else it }
            when (delegate) {
                // the classes are scanned from the subclass up, so an override keeps its own delegate
                is XdProperty<*, *> -> node.simpleProperties.putIfAbsent(p.name, XdHierarchyNode.SimpleProperty(p, delegate))
                is XdLink<*, *> -> node.linkProperties.putIfAbsent(p.name, XdHierarchyNode.LinkProperty(p, delegate, node))
            }
        }
    }

    /** The node of the entity's type; for an unknown type, null. */
    fun nodeOf(entity: Entity): XdHierarchyNode? = get(entity.type)

    fun wrap(entity: Entity): XdEntity = getOrThrow(entity.type).entityConstructor(entity)

    /** Finds the registered link property a property reference points to, in its class or a subclass. */
    fun findLinkProperty(property: KProperty1<*, *>): XdHierarchyNode.LinkProperty? {
        ensureScanned()
        val declaring = property.javaGetter?.declaringClass
        val start = declaring?.let { getNode(it) }
        val candidates = start?.thisAndSubNodes ?: nodesByClass.values.asSequence()
        return candidates.mapNotNull { it.linkProperties[property.name] }.firstOrNull()
    }

    /** All link properties of all registered types. */
    val allLinkProperties: Sequence<XdHierarchyNode.LinkProperty>
        get() = hierarchy.values.asSequence().flatMap { it.linkProperties.values.asSequence() }
}
