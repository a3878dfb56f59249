package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.DecorateSqlBatchException;
import com.dradedex.liquibase.ext.exception.DecorateSqlInputFileNotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

/**
 * Expands {@code decorate-sql}'s {@code --sql-file} list and {@code --sql-folder} values into the
 * ordered, de-duplicated set of SQL files to process.
 *
 * <p>Files named by {@code --sql-file} come first, in the order given, then the {@code .sql} files
 * found under each {@code --sql-folder}. A folder is searched through the current resource accessor
 * first; when that finds nothing, it is searched directly on disk through its parent directory, and
 * then, for a remote folder, through the accessor its path handler provides. The same file reached
 * more than once, whatever its spelling, is kept only the first time.
 */
final class BatchSourceResolver {
    private BatchSourceResolver() {}

    /**
     * A resolved input resource together with the location it is reported by
     * ({@link #originalPath}) and the name it is shown under ({@link #displayPath}).
     */
    static final class ResolvedSource {
        final String originalPath;
        final String displayPath;
        final Resource resource;

        ResolvedSource(String originalPath, String displayPath, Resource resource) {
            this.originalPath = originalPath;
            this.displayPath = displayPath;
            this.resource = resource;
        }

        /**
         * Bare {@code displayPath} when it equals {@code originalPath}, otherwise
         * {@code displayPath (originalPath)}.
         */
        final String terminalName() {
            return nameWithLocation(displayPath, originalPath);
        }
    }

    /**
     * {@code displayPath} alone when it equals {@code location}, otherwise followed by the location
     * in parentheses.
     */
    static String nameWithLocation(String displayPath, String location) {
        // For example, sql/a.sql at /w/sql/a.sql gives sql/a.sql (/w/sql/a.sql).
        return displayPath.equals(location) ? displayPath : displayPath + " (" + location + ")";
    }

    private static final String ROOT_OF_ACCESSOR = "/";
    private static final String FILE_URI_PREFIX = "file://";

    /**
     * The most dangling symbolic links followed from one path before giving up and comparing the
     * path by itself.
     */
    private static final int MAX_LINK_HOPS = 40;

    /**
     * Resolves every {@code --sql-file} and {@code --sql-folder} value into the sources to process,
     * dropping files already seen. Throws {@code LB-CMD-0030} when nothing was found.
     */
    static List<ResolvedSource> resolve(List<String> sqlFiles, List<String> sqlFolders, boolean recursive)
            throws IOException, LiquibaseException {
        List<ResolvedSource> ordered = new ArrayList<>();
        // Shared by files and folders, so a file named by --sql-file and found again in a folder
        // appears once, in its --sql-file place.
        Set<String> seen = new LinkedHashSet<>();

        for (String file : sqlFiles) {
            Resource resource = DecorateSqlCommandStep.resolveInputResource("--sql-file", file);
            if (seen.add(BatchSourceResolver.dedupKey(resource))) {
                String spelled = LocalPathSpelling.of(file);
                // location is the path as typed when it names the same file, otherwise the file's
                // actual location; displayPath is the name it is shown under
                String location = sqlFilePath(spelled, resource);
                ordered.add(new ResolvedSource(location, sqlFileDisplayName(spelled, location, resource),
                        resource));
            }
        }

        // folders are added in the order they're given; a file already added keeps its first place
        if (!sqlFolders.isEmpty()) {
            for (String folder : sqlFolders) {
                for (ResolvedSource source : resolveFolder(LocalPathSpelling.of(folder), recursive)) {
                    if (seen.add(dedupKey(source.resource))) {
                        ordered.add(source);
                    }
                }
            }
        }

        // couldn't find anything
        if (ordered.isEmpty()) {
            // Raised only when every input gave nothing. A folder found nowhere has already thrown
            // LB-CMD-0047 from resolveFolder.
            throw LiquibaseErrors.enrich(new DecorateSqlInputFileNotFoundException(), "LB-CMD-0030",
                    describeInputs(sqlFiles, sqlFolders));
        }

        return ordered;
    }

    private static String sqlFilePath(String spelled, Resource resource) {
        // a local file keeps the spelling typed when that spelling resolves to the same file,
        // otherwise it is reported by its absolute path
        URI uri = resource.getUri();
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            Path actual = new File(uri).getAbsoluteFile().toPath();
            Path fromWorkingDirectory = new File(toLocalPath(spelled)).getAbsoluteFile().toPath();
            String actualKey = realPathThroughParent(actual);
            // Both sides go through the same key function, so ./a.sql typed in /w still matches
            // /w/a.sql when /w is reached through a link.
            return realPathThroughParent(fromWorkingDirectory).equals(actualKey)
                ? spelled
                : actual.toString();
        }
        // a remote spelling is kept as typed; a cloud resource reached otherwise is reported by its
        // scheme and scheme-specific part
        if (isRemote(spelled)) {
            return spelled;
        } else if (isCloudLocation(uri)) {
            return cloudSpelling(uri);
        } else {
            return spelled;
        }
    }

    /** A remote location that isn't a {@code jar:} URI. */
    private static boolean isCloudLocation(URI uri) {
        return !"jar".equalsIgnoreCase(uri.getScheme()) && isRemote(uri.toString());
    }

    /** The URI's scheme and scheme-specific part, without query or fragment. */
    static String cloudSpelling(URI uri) {
        return uri.getScheme() + ":" + uri.getSchemeSpecificPart();
    }

    private static String remoteSpelling(URI uri) {
        return isCloudLocation(uri) ? cloudSpelling(uri) : uri.toString();
    }

    /**
     * Parses a {@code scheme://authority/path} spelling into a {@link URI}, with the part before the
     * first {@code /} as the authority and {@code /} as the path when there is none.
     *
     * <p>{@code null} for a spelling with no {@code ://} in it, or one that is not a valid URI.
     */
    static URI cloudUri(String spelling) {
        int schemeEnd = spelling.indexOf("://");
        if (schemeEnd < 0) {
            return null;
        }
        String rest = spelling.substring(schemeEnd + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? ROOT_OF_ACCESSOR : rest.substring(slash);
        try {
            // The multi-argument constructor quotes characters not legal in a URI, such as a space
            // in the path, instead of rejecting them.
            return new URI(spelling.substring(0, schemeEnd), authority, path, null, null);
        } catch (URISyntaxException noUriForm) {
            Scope.getCurrentScope().getLog(BatchSourceResolver.class)
                    .fine("decorate-sql could not read '" + spelling + "' as a URI", noUriForm);
            return null;
        }
    }

    /**
     * The spelling typed when it is also the reported location, otherwise the file's search-path
     * name.
     */
    private static String sqlFileDisplayName(String spelled, String location, Resource resource) {
        if (location.equals(spelled)) {
            return spelled;
        }
        return searchPathDisplayName(resource, location);
    }

    private static List<Resource> searchOrFail(ResourceAccessor accessor, String normalizedFolder, boolean recursive,
            String userFolder) throws LiquibaseException {
        try {
            return accessor.search(normalizedFolder, recursive);
        } catch (IOException e) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(e), "LB-CMD-0044", userFolder,
                    BatchIoFailures.describe(e, userFolder));
        }
    }

    /**
     * A resource's search-path name, or {@code fallback} for a cloud resource that no
     * {@code --search-path} entry covers.
     */
    private static String searchPathDisplayName(Resource resource, String fallback) {
        URI uri = resource.getUri();
        // A cloud resource with no covering search-path entry would otherwise be named by its
        // accessor path, so it keeps the fallback location.
        if (isCloudLocation(uri)
                && coveringSearchPathRoot(canonicalRemote(cloudSpelling(uri))) == null) {
            return fallback;
        }
        return searchPathName(resource);
    }

    /**
     * The resource's path below the search path, normalized for comparison. A remote resource's
     * path is read off its URI below the deepest {@code --search-path} entry covering it.
     */
    private static String searchPathName(Resource resource) {
        String resourcePath = isRemote(resource.getUri().toString())
                ? comparisonPath(resource, null)
                : resource.getPath();
        return normalizeForCompare(resourcePath);
    }

    private static String absolutePathOf(Resource resource) {
        URI uri = resource.getUri();
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
            return remoteSpelling(uri);
        }
        return new File(uri).getAbsolutePath();
    }

    /**
     * A local resource's accessor path when that path, read from the working directory, is the same
     * file; otherwise its absolute path. Remote resources use their remote spelling.
     */
    private static String fullyQualifiedPath(Resource resource) {
        URI uri = resource.getUri();
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
            return remoteSpelling(uri);
        }
        String accessorRelative = resource.getPath();
        File actual = new File(uri).getAbsoluteFile();
        // This comparison is lexical only, unlike the real-path keys, so an accessor path that
        // reaches the file only through a link gives way to the absolute path.
        if (new File(accessorRelative).getAbsoluteFile().toPath().normalize().equals(actual.toPath().normalize())) {
            return accessorRelative;
        }
        return actual.getPath();
    }

    private static String dedupKey(Resource resource) {
        // remote resources are keyed by URI, local ones by their real path
        URI uri = resource.getUri();
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
            return uri.toString();
        }
        // Keyed through the parent rather than realPathKey, so a final link is not followed: a
        // file reached by its own name and again through a link to it yields two keys.
        return realPathThroughParent(new File(uri).getAbsoluteFile().toPath());
    }

    /**
     * The canonical identity of {@code path}, for telling apart spellings of one file: its real
     * path after following any dangling links, or, when that does not resolve, the real path of its
     * parent with its own name beneath it.
     */
    static String realPathKey(Path path) {
        path = followDanglingLinks(path);
        try {
            // toRealPath follows any live link in full. When the file itself is missing, the
            // parent-based key still tells names apart.
            return path.toRealPath().toString();
        } catch (IOException pathItself) {
            return realPathThroughParent(path);
        }
    }

    /**
     * The end of the chain of dangling symbolic links starting at {@code path}, or {@code path}
     * itself when it is not a dangling link or the chain is longer than {@link #MAX_LINK_HOPS}.
     * When a link's target can't be read, the chain stops at that link.
     */
    private static Path followDanglingLinks(Path path) {
        Path current = path;
        int hops = 0;
        // Only dangling links are followed here. A link whose target exists is left to toRealPath,
        // which follows it itself.
        while (Files.isSymbolicLink(current) && !Files.exists(current)) {
            // The count is checked before each hop, so at most MAX_LINK_HOPS targets are followed.
            // A cycle of dangling links, such as a pointing to b and b back to a, never ends the
            // loop on its own; this cap ends it and returns the starting path rather than the last
            // link reached.
            if (hops++ == MAX_LINK_HOPS) {
                return path;
            }
            Path target = linkTarget(current);
            if (target == null) {
                return current;
            }
            current = target;
        }
        return current;
    }

    /**
     * Where the symbolic link {@code link} points, resolved against the real path of its parent,
     * or {@code null} when it has no parent or can't be read.
     */
    private static Path linkTarget(Path link) {
        Path parent = link.getParent();
        if (parent == null) {
            return null;
        }
        try {
            // A relative link target is read against the parent's real path, so a link reached
            // through a linked directory points where the file system would send it. An absolute
            // target replaces the parent entirely.
            return parent.toRealPath().resolve(Files.readSymbolicLink(link));
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(BatchSourceResolver.class)
                .fine("decorate-sql could not follow the link '" + link
                        + "'; comparing it by its own name instead", e);
            return null;
        }
    }

    /**
     * The real path of {@code path}'s parent with the entry's on-disk name beneath it; the
     * normalized path when it has no parent or name, or when the parent doesn't resolve.
     */
    static String realPathThroughParent(Path path) {
        Path parent = path.getParent();
        Path fileName = path.getFileName();
        if (parent == null || fileName == null) {
            // For example, / or a bare relative name such as a.sql.
            return path.normalize().toString();
        }
        try {
            // Only the parent is resolved, so a symbolic link at the end keeps its own name. A
            // missing file still gets a key from its existing parent.
            return onDiskSpelling(parent.toRealPath().resolve(fileName)).toString();
        } catch (IOException parentMissing) {
            return lexicalKey(path, parentMissing);
        }
    }

    /**
     * {@code resolved} as spelled on disk, without following a link at its end; unchanged when
     * nothing is there or the spelling can't be read.
     */
    private static Path onDiskSpelling(Path resolved) {
        // NOFOLLOW_LINKS makes a dangling link at the end count as present, so its on-disk
        // spelling is still read.
        if (!Files.exists(resolved, LinkOption.NOFOLLOW_LINKS)) {
            return resolved;
        }
        try {
            // On a case-insensitive file system this returns the name in its stored letter case,
            // so A.SQL and a.sql typed for one file give one key.
            return resolved.toRealPath(LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(BatchSourceResolver.class)
                .fine("decorate-sql could not read the on-disk spelling of '" + resolved
                        + "'; comparing it as typed instead", e);
            return resolved;
        }
    }

    /** The lexical fallback: the normalized path, with the reason logged. */
    private static String lexicalKey(Path path, IOException cause) {
        Scope.getCurrentScope().getLog(BatchSourceResolver.class)
            .fine("decorate-sql could not resolve the real path of '" + path
                    + "'; comparing it by normalized spelling instead", cause);
        return path.normalize().toString();
    }

    private static List<ResolvedSource> resolveFolder(String folder, boolean recursive) throws LiquibaseException {
        String normalizedFolder = ensureTrailingSlash(folder);
        // the accessor's answer wins; the on-disk and remote lookups are only tried when it is empty
        ResourceAccessor accessor = Scope.getCurrentScope().getResourceAccessor();
        List<Resource> found;
        // An I/O failure in this search throws LB-CMD-0044 instead of falling through to the
        // on-disk and remote lookups.
        if (!(found = filterToInScopeSqlFiles(searchOrFail(accessor, normalizedFolder, recursive, folder),
                normalizedFolder, recursive)).isEmpty()) {
            // Results found through the accessor are located by accessor path and named by
            // search-path name, unlike the two direct lookups.
            return toSources(oneFilePerSearchPathName(found), false);
        }
        List<ResolvedSource> direct;
        if (!(direct = resolveFolderDirectly(folder, recursive)).isEmpty()) {
            return direct;
        }
        List<ResolvedSource> remote;
        if (!(remote = resolveRemoteFolderDirectly(folder, recursive)).isEmpty()) {
            return remote;
        }
        // nothing found - report a folder that doesn't exist (LB-CMD-0047)
        requireFolderExists(accessor, normalizedFolder, folder);
        return List.of();
    }

    /**
     * Reduces the accessor's answer to one file per search-path name; when different locations share
     * a name, {@link #chooseOne} picks between them.
     */
    private static List<Resource> oneFilePerSearchPathName(List<Resource> found) throws LiquibaseException {
        // Grouped by search-path name, then by URI, so one URI returned twice is not a duplicate.
        // The linked maps keep the accessor's order, which makes the first candidate the first in
        // search-path order.
        Map<String, Map<String, Resource>> byName = new LinkedHashMap<>();
        for (Resource resource : found) {
            byName.computeIfAbsent(searchPathName(resource), name -> new LinkedHashMap<>())
                  .putIfAbsent(resource.getUri().toString(), resource);
        }
        List<Resource> kept = new ArrayList<>();
        for (Map.Entry<String, Map<String, Resource>> entry : byName.entrySet()) {
            kept.add(chooseOne(entry.getKey(), new ArrayList<>(entry.getValue().values())));
        }
        return kept;
    }

    private static Resource chooseOne(String name, List<Resource> candidates) throws LiquibaseException {
        Resource first = candidates.get(0);
        if (candidates.size() == 1) {
            return first;
        }
        String locations = candidates.stream()
                .map(candidate -> candidate.getUri().toString())
                .collect(Collectors.joining(", "));
        GlobalConfiguration.DuplicateFileMode mode = GlobalConfiguration.DUPLICATE_FILE_MODE.getCurrentValue();
        if (mode == GlobalConfiguration.DuplicateFileMode.ERROR) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(), "LB-CMD-0055", name, locations);
        }
        // Modes other than ERROR and SILENT warn and then use the first file; SILENT uses it
        // without a message.
        if (mode != GlobalConfiguration.DuplicateFileMode.SILENT) {
            Scope.getCurrentScope().getUI().sendMessage(
                    "decorate-sql found " + candidates.size() + " files for '" + name + "' in different --search-path entries ("
                    + locations + "). Using " + first.getUri() + ", the first in search-path order. To fail"
                    + " instead, set liquibase.duplicateFileMode=ERROR.");
        }
        return first;
    }

    /**
     * Raises LB-CMD-0047 for a folder the user named that exists nowhere - not through the accessor,
     * not as a local directory, and not as a recursive search result. A remote folder, or a relative
     * one while the search path has a remote entry, is not reported.
     */
    private static void requireFolderExists(ResourceAccessor accessor, String normalizedFolder,
                                            String userFolder) throws LiquibaseException {
        if (existsThroughAccessor(accessor, userFolder)) {
            return;
        }
        File localFolder = localDirectory(userFolder);
        if (localFolder != null && localFolder.getAbsoluteFile().toPath().normalize().toFile().isDirectory()) {
            return; // a real local directory - its empty contents stand
        }

        // A remote folder, or a relative one that a remote search-path entry might hold, is never
        // reported missing here. The recursive, unfiltered search lets a folder count as present
        // when anything at all lies below it, .sql or not.
        if (!isRemote(userFolder) && (!isRelative(userFolder) || !hasRemoteSearchPathRoot(accessor))) {
            if (!searchOrFail(accessor, normalizedFolder, true, userFolder).isEmpty()) {
                return;
            }
            throw LiquibaseErrors.enrich(new DecorateSqlInputFileNotFoundException(), "LB-CMD-0047", userFolder);
        }
    }

    private static boolean isRelative(String folder) {
        File local = localDirectory(folder);
        // On Windows File treats \sql as not absolute because it has no drive letter, so rooted
        // spellings are also excluded by their first character.
        return local != null && !local.isAbsolute() && !folder.startsWith("/") && !folder.startsWith("\\");
    }

    /** Whether any of the accessor's locations is remote. */
    private static boolean hasRemoteSearchPathRoot(ResourceAccessor accessor) {
        List<String> locations = accessor.describeLocations();
        return locations != null && locations.stream().anyMatch(BatchSourceResolver::isRemote);
    }

    private static boolean existsThroughAccessor(ResourceAccessor accessor, String folder) {
        try {
            return accessor.get(folder).exists();
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(BatchSourceResolver.class)
                .fine("decorate-sql could not probe '" + folder + "' through the resource accessor;"
                        + " falling back to a local directory check", e);
            return false;
        }
    }

    /**
     * Searches a local folder directly on disk, through an accessor rooted at its parent directory,
     * and names the results below the folder as typed when it is relative.
     */
    private static List<ResolvedSource> resolveFolderDirectly(String folder, boolean recursive) throws LiquibaseException {
        File named = localDirectory(folder);
        if (named == null) {
            return List.of();
        }
        File directory = named.getAbsoluteFile().toPath().normalize().toFile();
        File parent = directory.getParentFile();
        // parent null means the folder is a filesystem root
        if (parent == null || !directory.isDirectory()) {
            return List.of();
        }
        DirectoryResourceAccessor parentAccessor;
        try {
            parentAccessor = new DirectoryResourceAccessor(parent);
        } catch (FileNotFoundException e) {
            return List.of();
        }

        // The folder is searched by its own name below its parent. For example, /w/sql becomes a
        // search for sql/ in an accessor rooted at /w.
        String childSegment = ensureTrailingSlash(directory.getName());
        return namedUnderTypedFolder(
            toSources(filterToInScopeSqlFiles(searchOrFail(parentAccessor, childSegment, recursive, folder),
                childSegment, recursive), true),
        folder, directory);
    }

    /**
     * For a relative folder, names each source by the folder as typed followed by the source's path
     * below the folder's directory; other folders' sources are returned unchanged.
     */
    private static List<ResolvedSource> namedUnderTypedFolder(List<ResolvedSource> sources, String folder,
                                                              File directory) {
        if (!isRelative(folder)) {
            return sources;
        }
        String prefix = normalizeForCompare(folder);
        List<ResolvedSource> named = new ArrayList<>();
        for (ResolvedSource source : sources) {
            // originalPath here is the absolute path from absolutePathOf. With folder ./sql and
            // file /w/sql/d/c.sql the name becomes sql/d/c.sql; with folder . it is just d/c.sql.
            String below = directory.toPath().relativize(new File(source.originalPath).toPath())
                    .toString().replace(File.separatorChar, '/');
            String displayPath = prefix.isEmpty() ? below
                    : stripTrailingSlash(prefix) + "/" + below;
            named.add(new ResolvedSource(source.originalPath, displayPath, source.resource));
        }
        return named;
    }

    /**
     * Turns resources into sources sorted by location: with {@code absolute}, a resource's location
     * and name are both its absolute path; otherwise it is located by its accessor path and named by
     * its search-path name.
     */
    private static List<ResolvedSource> toSources(List<Resource> resources, boolean absolute) {
        List<ResolvedSource> sources = new ArrayList<>();
        for (Resource resource : resources) {
            String originalPath = absolute ? absolutePathOf(resource) : fullyQualifiedPath(resource);
            String displayPath = absolute ? originalPath : searchPathDisplayName(resource, originalPath);
            sources.add(new ResolvedSource(originalPath, displayPath, resource));
        }
        // Sorted as plain strings after the duplicate choice, so order within a folder is by
        // location whatever order the accessor returned. For example, sql/B.sql sorts before
        // sql/a.sql.
        sources.sort(Comparator.comparing(source -> source.originalPath));
        return sources;
    }

    private static List<Resource> filterToInScopeSqlFiles(List<Resource> raw, String folderPath, boolean recursive) {
        return filterToInScopeSqlFiles(raw, folderPath, recursive, null);
    }

    /**
     * Keeps the {@code .sql} resources, and when not {@code recursive} only those directly in the
     * folder. Remote paths are compared below {@code remoteRoot}, or below the covering
     * {@code --search-path} entry when it is {@code null}.
     */
    private static List<Resource> filterToInScopeSqlFiles(List<Resource> raw, String folderPath, boolean recursive,
            String remoteRoot) {
        String normalizedFolder = normalizeForCompare(folderPath);
        // An empty folder stands for the root, where every path matches. Otherwise the trailing
        // slash stops sql from matching sqlx/a.sql.
        String folder = normalizedFolder.isEmpty() ? "" : ensureTrailingSlash(normalizedFolder);
        List<Resource> kept = new ArrayList<>();
        for (Resource resource : raw) {
            String resourcePath = comparisonPath(resource, remoteRoot);
            // The extension check ignores case, so A.SQL is kept. Locale.ROOT keeps the
            // lower-casing independent of the default locale.
            if (resourcePath.toLowerCase(Locale.ROOT).endsWith(".sql")
                    && (recursive || isDirectlyIn(resourcePath, folder) || isDirectlyIn(resource.getPath(), folder))) {
                kept.add(resource);
            }
        }
        return kept;
    }

    private static boolean isDirectlyIn(String resourcePath, String folder) {
        String normalized = normalizeForCompare(resourcePath);
        return normalized.startsWith(folder) && !normalized.substring(folder.length()).contains("/");
    }

    /**
     * A local resource's accessor path; a remote resource's path below {@code remoteRoot} (or the
     * covering {@code --search-path} entry), falling back to its accessor path when it isn't below it.
     */
    private static String comparisonPath(Resource resource, String remoteRoot) {
        URI uri = resource.getUri();
        if (!isRemote(uri.toString())) {
            return resource.getPath();
        }
        String canonicalUri = canonicalRemote(remoteSpelling(uri));
        String root = remoteRoot != null ? stripTrailingSlash(canonicalRemote(remoteRoot))
                : coveringSearchPathRoot(canonicalUri);
        if (root != null && isUnder(canonicalUri, root)) {
            return canonicalUri.substring(root.length() + 1);
        }
        return resource.getPath();
    }

    /**
     * Searches a remote folder through the resource accessor its path handler provides for it,
     * with paths compared below the folder itself.
     */
    private static List<ResolvedSource> resolveRemoteFolderDirectly(String folder, boolean recursive) throws LiquibaseException {
        if (!isRemote(folder)) {
            return List.of();
        }
        // The trailing slash makes the folder itself the accessor's root. Results are compared
        // below it, which is why the search is for / with an empty folder.
        String root = ensureTrailingSlash(folder);
        ResourceAccessor accessor;
        try {
            accessor = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResourceAccessor(root);
        } catch (IOException e) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(e), "LB-CMD-0044", folder,
                    BatchIoFailures.describe(e, folder));
        }

        // absolute is true, so these sources are located and named by their remote spelling, not a
        // search-path name.
        return toSources(filterToInScopeSqlFiles(searchOrFail(accessor, "/", recursive, folder), "", recursive, root),
                true);
    }

    /**
     * The deepest location of the current resource accessor that {@code path} lies below, in
     * canonical form without a trailing slash, or {@code null} when none covers it.
     */
    static String coveringSearchPathRoot(String path) {
        ResourceAccessor accessor = Scope.getCurrentScope().getResourceAccessor();
        if (accessor == null) {
            return null;
        }
        List<String> locations = accessor.describeLocations();
        if (locations == null) {
            return null;
        }
        String canonicalPath = canonicalRemote(path);
        String best = null;
        for (String location : locations) {
            String root = location == null ? null : stripTrailingSlash(canonicalRemote(location));
            if (root != null
                    && isUnder(canonicalPath, root)
                    && (best == null || root.length() > best.length())) {
                best = root;
            }
        }
        return best;
    }

    /**
     * {@code path} relative to the deepest location covering it, or {@code null} when none covers it.
     */
    static String searchPathRelative(String path) {
        String canonicalPath = canonicalRemote(path);
        String root = coveringSearchPathRoot(canonicalPath);
        if (root == null) {
            return null;
        }
        return canonicalPath.substring(root.length() + 1);
    }

    /** Whether {@code path} is a {@code scheme://} URI other than a {@code file://} one. */
    static boolean isRemote(String path) {
        return path != null && path.contains("://") && !path.regionMatches(true, 0, FILE_URI_PREFIX, 0,
                FILE_URI_PREFIX.length());
    }

    /**
     * The local file {@code folder} names - a plain path, or a {@code file://} URI - or {@code null}
     * when it is remote or an unusable file URI.
     */
    static File localDirectory(String folder) {
        if (isRemote(folder) && folder.indexOf(':') > 1) {
            return null;
        }
        if (!folder.regionMatches(true, 0, FILE_URI_PREFIX, 0, FILE_URI_PREFIX.length())) {
            return new File(folder);
        }
        try {
            return new File(URI.create(stripTrailingSlash(folder)));
        } catch (IllegalArgumentException notAUsableFileUri) {
            String path = folder.substring(FILE_URI_PREFIX.length());
            if (path.startsWith(ROOT_OF_ACCESSOR)) {
                return new File(path);
            }
            Scope.getCurrentScope().getLog(BatchSourceResolver.class)
                  .fine("decorate-sql could not read '" + folder + "' as a file: URI", notAUsableFileUri);
            return null;
        }
    }

    /** {@code path} with a {@code file://} URI read as its local path instead - the rest is unchanged. */
    static String toLocalPath(String path) {
        if (path == null || !path.regionMatches(true, 0, FILE_URI_PREFIX, 0, FILE_URI_PREFIX.length())) {
            return path;
        }
        File file = localDirectory(path);
        return file == null ? path : file.getPath();
    }

    /**
     * {@code path} in one spelling for comparison: without a scheme, backslashes become slashes;
     * with one, the scheme and authority are lower-cased and doubled slashes after the scheme are
     * collapsed.
     */
    private static String canonicalRemote(String path) {
        int schemeEnd = path.indexOf("://");
        if (schemeEnd < 0) {
            return path.replace('\\', '/');
        }
        String scheme = path.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        String rest = path.substring(schemeEnd + 3);
        while (rest.contains(ROOT_OF_ACCESSOR + ROOT_OF_ACCESSOR)) {
            rest = rest.replace(ROOT_OF_ACCESSOR + ROOT_OF_ACCESSOR, ROOT_OF_ACCESSOR);
        }
        int authorityEnd = rest.indexOf('/');
        return authorityEnd < 0
                ? scheme + "://" + rest.toLowerCase(Locale.ROOT)
                : scheme + "://" + rest.substring(0, authorityEnd).toLowerCase(Locale.ROOT) + rest.substring(authorityEnd);
    }

    private static String ensureTrailingSlash(String folder) {
        return folder.endsWith(ROOT_OF_ACCESSOR) ? folder : folder + ROOT_OF_ACCESSOR;
    }

    private static String stripTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        return path.endsWith(ROOT_OF_ACCESSOR) ? path.substring(0, path.length() - 1) : path;
    }

    /** Whether {@code path} names something beneath {@code root}, which has no trailing slash. */
    private static boolean isUnder(String path, String root) {
        return path.length() > root.length() + 1
                && path.startsWith(root)
                && path.charAt(root.length()) == '/';
    }

    /**
     * {@code path} with backslashes folded into slashes, doubled slashes collapsed, and leading
     * {@code ./}, inner {@code /./}, a trailing {@code .} and leading slashes dropped, so that
     * {@code sql/d/c.sql} and {@code .\sql\d\c.sql} compare equal.
     */
    static String normalizeForCompare(String path) {
        String normalized = path.replace('\\', '/');
        if (normalized.equals(".")) {
            return "";
        }
        // Looped for the same reason: a///b takes two passes to become a/b.
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", ROOT_OF_ACCESSOR);
        }
        // .\sql\d\c.sql has become ./sql/d/c.sql above and becomes sql/d/c.sql here.
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        normalized = normalized.replace("/./", ROOT_OF_ACCESSOR);
        // A trailing /. keeps its slash, so sql/. becomes sql/.
        if (normalized.endsWith("/.")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // Leading slashes are dropped last, so /sql/a.sql and sql/a.sql compare equal.
        while (normalized.startsWith(ROOT_OF_ACCESSOR)) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    private static String describeInputs(List<String> sqlFiles, List<String> sqlFolders) {
        StringBuilder sb = new StringBuilder();
        if (!sqlFiles.isEmpty()) {
            sb.append("--sql-file=").append(String.join(",", sqlFiles));
        }
        if (!sqlFolders.isEmpty()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append("--sql-folder=").append(String.join(",", sqlFolders));
        }
        // For example, --sql-file=a.sql,b.sql; --sql-folder=sql, or (none) when both lists are
        // empty.
        return sb.length() > 0 ? sb.toString() : "(none)";
    }
}
