package io.dorvavo.desktop.model

/** Where a server fetches the node's core from: a repository of [CoreRepos]. */
enum class NodeCoreSource(val repo: String) {
    /**
     * Unlike CoreSource, a server has no built-in or custom choice.
     */
    Official(CoreRepos.OFFICIAL),
    Fork(CoreRepos.FORK),
}
