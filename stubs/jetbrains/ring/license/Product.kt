// Stand-in for the licence library's Product (jetbrains.ring.license, not fetched): only the values this project names.
package jetbrains.ring.license

enum class Product {
    YOUTRACK,
    HUB,
    UPSOURCE
}
