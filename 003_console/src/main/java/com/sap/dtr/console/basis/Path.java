package com.sap.dtr.console.basis;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Representation of a path, these can be either absolute (e.g. /user/home) or relative (e.g. ../sapjvmexport)
 * 
 */
public class Path implements Comparable {
    private static final String SEPARATOR = "/";
    
    private String path;
    
    public static final Path ROOT = new Path("/");
    
    public Path(String path) {
        if (path == null) {
            throw new IllegalArgumentException (Messages.getString("Path.NullPath_Exception"));
        }
        this.path = path;
        // Strips one trailing separator, except for root. For example "/a/b/" becomes "/a/b".
        normalize();
    }

    private void normalize() {
        if (path.endsWith(SEPARATOR) && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
    }
    
    public boolean isRoot() {
        return path.equals(SEPARATOR);
    }

    public boolean isAbsolute() {
        return path.startsWith(SEPARATOR);
    }
    
    public boolean isRelative() {
        return !isAbsolute();
    }
    
    public String toString() {
        return path;
    }
    
    public int getNumberOfParts() {
        // Root and the empty path have no parts.
        if (path.equals(SEPARATOR) || path.equals("")) {
            return 0;
        } else {
            int parts = 0;
            // For absolute paths the search starts after the leading "/". Each separator found,
            // plus the end, counts one part. For example "/a/b" and "a/b" both give 2.
            int i = isAbsolute() ? 0 : -1;
            do {
                i = path.indexOf(SEPARATOR.charAt(0), i + 1);
                parts++;
            } while (i > -1);
            return parts;
        }
    }
    
    /**
     * The returned array might be zero length in case of the path being the root path
     * 
     * @return the different parts the path consists of
     */
    public String[] getParts() {
        // The tokenizer skips empty tokens, so doubled separators yield no empty entries.
        StringTokenizer strTok = new StringTokenizer (path, SEPARATOR);
        List parts = new LinkedList();
        while (strTok.hasMoreTokens()) {
            parts.add(strTok.nextToken());
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }
    
    /**
     * @param pathToAdd a (relative) path to be added to the current path. Appending a relative path to an relative or an absolute path is possible. 
     *                  In both cases, the appended path will be resolved in the current context.
     *                  e.g. ("/a/b").append("c/../d/e") results in "/a/b/d/e"
     * @return the new path where the path based on this object and the one given as parameter is resolved
     */
    public Path append(Path pathToAdd) {
        // if the pathToAdd is absolute, it overrides this path...
        Path ret = new Path(pathToAdd.isAbsolute() ? SEPARATOR : this.path);
        // Parts are resolved in order, so ".." removes the part added just before it.
        StringTokenizer strTok = new StringTokenizer (pathToAdd.toString(), SEPARATOR);
        while (strTok.hasMoreTokens()) {
            ret = ret.appendSinglePart(strTok.nextToken());
        }
        return ret;
    }
    
    /** 
     * Append a single part to your current path.
     * The given parameter is not split on '/'!
     * Indeed, it supports parts like "." and ".." (and resolve them appropriately)
     * 
     * @param part the single part to be added
     * @return the Path of the resolved path
     */
    public Path appendSinglePart(String part) {
        if (part.equals(".")) {
            return this;
        } else if (part.equals("..")) {
            // ".." at root stays at root.
            if (isRoot()) {
                return this;
            }
            int i = path.lastIndexOf(SEPARATOR);
            if (i == -1) {
                // A relative path with a single part collapses to ".", e.g. "a" plus ".." gives
                // ".".
                return new Path(".");
            }
            if (i == 0) {
                return new Path(SEPARATOR);
            }
            return new Path(path.substring(0, i));
        }
        if (isRoot()) {
            // Root already ends with the separator, so this avoids "//a".
            return new Path(path + part);
        }
        return new Path(path + SEPARATOR + part);
    }
    
    /**
     * Convenience method to create a Path from the String and using {@link #append(Path)} afterwards
     * @param pathStr to be added
     * @return the resolved path
     */
    public Path append(String pathStr) {
        return append(new Path(pathStr));
    }

    /** 
     * Add a path to this path, always treating it as relative.
     * The parameter will be treated relative even if it is absolute, e.g. appendAsRelative(Path("/abc/def")) will result in a path ending with /abc/def.
     * 
     * @param path to be added
     * @return Path that the resolved Path
     */
    public Path appendAsRelative(Path path) {
        if (path.isAbsolute()) {
            // Relativizing against ROOT drops the leading "/", e.g. "/abc/def" becomes "abc/def".
            return append(ROOT.getRelativePathFor(path));
        } else {
            return append(path);
        }
    }
    
    /**
     * Convenience method, construct a Path from the String and using {@link #appendAsRelative(Path)} afterwards
     * @param path to be added
     * @return the resolved Path
     */
    public Path appendAsRelative(String path) {
        return appendAsRelative(new Path(path));
    }
    
    /**
     * @return the name this path represents. This is everything in the path after the last "/"
     */
    public String getName() {
        if (isRoot()) {
            return "";
        }
        // For a relative single-part path lastIndexOf is -1, so the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }
    
    /**
     * @return null if path is root, else the parent path
     */
    public Path getParent() {
        if (isRoot()) {
            // Callers walking upward must stop on this null.
            return null;
        }
        int lastSeparatorIndex = path.lastIndexOf(SEPARATOR);
        if (lastSeparatorIndex == -1) {
            // The parent of a relative single-part path like "a" is ".".
            return new Path(".");
        }
        if (lastSeparatorIndex == 0) {
            return ROOT;
        }
        return new Path(path.substring(0, lastSeparatorIndex));
    }
    
    
    public boolean equals(Object anotherPath) {
        if (!(anotherPath instanceof Path)) {
            return false;
        }
        Path p =  (Path) anotherPath;
        return this.path.equals(p.toString());
    }
    
    public int hashCode() {
        return path.hashCode();
    }
    
    /** 
     * Convenience method to get a Path represented as a String
     * that has no special meaning in filesystems, e.g.
     * /a/b/c/y.txt will be converted to #a#b#c#y.txt
     * 
     * @return the file name characters not used as directory separator are replaced to be used on filesystems.
     *         Currently, "/" and ":" will be switched by "#" and "_"
     */
    public String toName() {
        return this.path.replace('/', '#').replace(':', '_');
    }
    
    /**
     * Compare two pathes according to their toString method
     */
    public int compareTo(Object other) {
        // This is plain string order, not per part, so "/a-b" sorts before "/a/b". A non-Path
        // argument throws ClassCastException.
        return this.path.compareTo(((Path)other).path);
    }

    
    public void set(String newPath) {
        // This changes this instance. A Path already stored in a hash set or map must not be
        // changed this way, as hashCode follows the text.
        path = newPath;
        normalize();
    }
    
    /**
     * check if the given path is prefixed with this path.
     * @return true if the given path is a descendant (child, grand-child and so on) of this path. 
     * This also applies if it is the same path.
     */
    public boolean isPrefixOf (Path p) {
        if (isRoot()) {
            return true;
        }
        // Both sides get a trailing separator so "/a/b" is not taken as a prefix of "/a/bc".
        return (p.toString() + SEPARATOR).startsWith(this.path + SEPARATOR);
    }

    /**
     * To be solvable, p must be a (direct or indirect) descendant of this. In this case, a relative new Path will be returned. 
     * E.g. /a/b would be a prefix of "/a/b/c/" so that "c" is the relative path.
     * If p is not a descendant of this, an exception will be thrown. 
     * "." will be returned, if both paths are equal
     * @param p is the Path to be converted to a relative one
     * @return the relative Path. 
     */
    public Path getRelativePathFor(Path p) {
        if (isPrefixOf(p)) {
            if (this.equals(p)) {
                return new Path(".");
            } else if (isRoot()) {
                // Under root only the leading "/" is dropped.
                return new Path(p.toString().substring(1));
            }
            // Skips the prefix plus its separator, e.g. "/a/b" for "/a/b/c" gives "c".
            return new Path(p.toString().substring(1+path.length()));
        }
        // This is thrown for any p that is not this path or below it.
        throw new IllegalArgumentException(MessageFormat.format(Messages.getString("Path.PathIsNoPrefixOf_Exception"), path, p.toString()));
    }
    
    
}
