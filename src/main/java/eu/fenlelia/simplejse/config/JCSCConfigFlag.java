package eu.fenlelia.simplejse.config;

/**
 * Switches read by JavaClassScriptCache from the live set of its config.
 */
public enum JCSCConfigFlag {
    /**
     * Only the JDK compiler is used, even when ECJ is available.
     */
    IGNORE_ECJ,
    /**
     * ECJ is tried before the JDK compiler.
     */
    PREFER_ECJ,
    /**
     * Only restoring from the cache file is allowed; every mutating operation fails.
     */
    IMMUTABLE_CACHE,
    /**
     * A build context is written beside the cache file, and a cache whose scripts changed since is
     * rejected as stale.
     */
    DO_NOT_LOAD_STALE_CACHE,
    /**
     * Erroneous scripts fail dependency resolution instead of being excluded.
     */
    REQUIRE_WORKING_SCRIPTS,
    /**
     * The cache file is compressed instead of stored.
     */
    DEFLATE_CACHE
}
