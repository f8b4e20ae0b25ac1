package org.tellevik.framework.utils;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 *
 * This utility class translates a set of dot-separated paths into a string suitable for including
 * into {@code fields} part of uri and vice versa.<br>
 * <br>
 * No sorting is performed, because input set is a set, and the purpose of this class is a simple translation.
 * See restrictions below<br><br>
 * Supported paths patterns for now is simple dot-separated nodes combined with curvy bracket-enclosed subsets like
 * <pre>
 *         "description.images.fields.url",
 *         "description.images.sizes.thumb_square",
 *         "description.fields.short",
 *         "description.fields.full",
 *         "category",
 *         "category.description",
 *         "category.description.fields.white",
 *         "category.description.fields.black"
 *     ----------------------------------------------------
 *         will be treated as:
 *
 *     description {
 *         images {
 *             fields{
 *                 url
 *             },
 *             sizes {
 *                 thumb_square
 *             }
 *         },
 *         fields {
 *             short,
 *             full
 *         }
 *     },
 *     category {
 *         description {
 *             fields {
 *                 white,
 *                 black
 *             }
 *         }
 *     }
 *
 *
 *     ----------------------------------------------------
 *     which is translated to string
 *     description{images{fields{url},sizes{thumb_square}},fields{short,full}},category{description{fields{white,black}}}
 * </pre>
 * <b>Restriction!!!</b><br>
 * When constructing a string from a paths set, a shorter path that is a prefix of a deeper one is absorbed by it,
 * for example:
 *
 * <pre>
 *    "description.images",
 *    "description.images.sizes.thumb_square",
 * </pre>
 * Here only the second line is represented in the result of {@link #constructPathsAsString(Set) }.
 * The deepest variation should be selected.
 *
 */
public class UriUtils {
    
    /**
     * Builds a set of nested nodes from simple path.
     * e.g "description.images.fields.url", would produce:
     * <pre>
     * description {
     *     images {
     *         fields{
     *             url
     *         }
     *     }
     * }
     * </pre>
     * ??? Possible gotcha ??? <br/>
     * For the set of 2 paths:
     * <pre>
     *    "description.images",
     *    "description.images.sizes.thumb_square",
     * </pre>
     * the result will be only:
     * <pre>
     * description {
     *     images {
     *         sizes{
     *             thumb_square
     *         }
     *     }
     * }
     * </pre>
     * since formal paths reduction is not performed
     * @param paths set of paths to build pathNodes tree from
     * @return converted string
     */
    public static String constructPathsAsString(Set<String> paths){
        StringBuilder ret = new StringBuilder();

        // Top-level nodes. Paths sharing a prefix reuse the same nodes, so "a.b" and "a.c" become
        // a{b,c}. Node order follows the set's iteration order.
        List<Node> nodes = new LinkedList<>();
        for (String path : paths) {
            // Commons split drops empty tokens, so "a..b" is read as "a.b". A null path makes the
            // inner loop throw.
            String[] elements = StringUtils.split(path, '.');

            Node curNode = null;
            for (String e : elements) {
                curNode = findOrCreate(curNode != null ? curNode.mChildren : nodes, e);
            }
        }
        for (Node n : nodes) {
            // indexOf finds n's own position because findOrCreate keeps names unique within each
            // list. A comma goes before every node except the first.
            if(nodes.indexOf(n) > 0) ret.append(',');
            n.appendToBuilder(ret);
        }

        return ret.toString();
    }



    /**
     * Returns null, not an empty set, for null or empty input. With includeAll false only leaf
     * paths are returned; true adds every intermediate path. For example, "a{b,c}" gives {a.b,
     * a.c} or {a, a.b, a.c}.
     */
    public static Set<String> getPathsFromString(String string, boolean includeAll){
        if(TextUtils.isEmpty(string)){
            return null;
        }

        List<Node> nodes = Node.getFromString(string);
        Set<String> paths = new HashSet<>();
        for (Node node : nodes) {
            paths.addAll(node.toPathsSet("", includeAll));
        }

        return paths;
    }

    /**
     * Keeps at most one node per name in a list, which both the tree merge and the comma placement
     * rely on.
     */
    private static Node findOrCreate(List<Node> list, String nodeName){
        Node n = null;
        for (Node node : list) {
            if(node.mName.equals(nodeName)) n = node;
        }
        if(n == null){
            n = new Node();
            n.mName = nodeName;
            list.add(n);
        }
        return n;
    }

    private static class Node {

        public String mName;
        public List<Node> mChildren = new LinkedList<>();

        public void appendToBuilder(StringBuilder ret) {
            ret.append(mName);
            if(!mChildren.isEmpty()){
                ret.append('{');
                for (Node n : mChildren) {
                    if(mChildren.indexOf(n) > 0) ret.append(',');
                    n.appendToBuilder(ret);
                }
                ret.append('}');
            }
        }

        /**
         * Parses the whole string as one level. Any text after an unmatched top-level '}' is
         * returned by extractNodes and dropped here.
         */
        public static List<Node> getFromString(String string){
            List<Node> nodes = new LinkedList<>();
            extractNodes(string, nodes);
            return nodes;
        }

        /**
         * Converts current node and all it's descendants into set of path strings (not including point-started path steps chain)
         * @param includeAll true - include all paths, including chained for node from another point of view (different parent)
         * @return resulting set of paths
         */
        private Set<String> toPathsSet(String upperPath, boolean includeAll) {
            Set<String> paths = new HashSet<>();
            String path = getPath(upperPath);
            // A node becomes a path of its own when it is a leaf, or when includeAll asks for
            // intermediate paths.
            if(includeAll || mChildren == null || mChildren.isEmpty()){
                paths.add(path);
            }
            for (Node n : mChildren) {
                paths.addAll(n.toPathsSet(path, includeAll));
            }
            return paths;
        }

        public String getPath(String upperPath) {
            return TextUtils.isEmpty(upperPath) ? mName : upperPath+"."+mName;
        }

        /**
         * Reads sibling nodes until a '}' closes this level or the text ends. It returns the text
         * after that '}' so the caller continues with its next sibling. Whichever of '{', ',' or
         * '}' comes first decides the branch.
         */
        private static String extractNodes(String string, List<Node> where){
            String rest = string;
            boolean finished = false;
            while(!TextUtils.isEmpty(rest) && !finished){
                int openBracketsIndex = StringUtils.indexOf(rest, '{');
                int closeBracketsIndex = StringUtils.indexOf(rest, '}');
                int commaIndex = StringUtils.indexOf(rest, ',');
                // '{' comes first: the text before it names a node, and its children are parsed
                // recursively.
                if(openBracketsIndex >= 0 && (commaIndex < 0 || openBracketsIndex < commaIndex) && (closeBracketsIndex < 0 || openBracketsIndex < closeBracketsIndex)){
                    String[] tmp = StringUtils.split(rest, String.valueOf('{'), 2);
                    rest = tmp[1];
                    if(!tmp[0].isEmpty()) {
                        Node node = new Node();
                        node.mName = tmp[0];
                        rest = extractNodes(rest, node.mChildren);
                        where.add(node);
                    }
                    // Skips the comma that separates this node from its next sibling.
                    if(rest.startsWith(String.valueOf(','))){
                        rest = StringUtils.removeStart(rest, String.valueOf(','));
                    }
                } else {
                    // ',' comes first: the text before it is a leaf.
                    if(commaIndex >= 0 && (closeBracketsIndex < 0 || commaIndex < closeBracketsIndex)) {
                        String[] tmp = StringUtils.split(rest, String.valueOf(','), 2);
                        if(tmp.length > 1) {
                            rest = tmp[1];

                            Node node = new Node();
                            node.mName = tmp[0];
                            where.add(node);
                            if(rest.startsWith(String.valueOf(','))){
                                rest = StringUtils.removeStart(rest, String.valueOf(','));
                            }

                        } else {
                            // A single token, as when the comma is trailing, is kept and read as
                            // the last leaf on the next pass.
                            rest = tmp[0];
                        }
                    } else {
                        if(closeBracketsIndex >= 0) {
                            // The preserve-all-tokens split keeps the empty name before '}', so
                            // "}}" closes two levels without creating a node.
                            String[] tmp = StringUtils.splitByWholeSeparatorPreserveAllTokens(rest, String.valueOf('}'), 2);
                            if(tmp.length > 1) {
                                rest = tmp[1];
                                if(rest.startsWith(String.valueOf(','))){
                                    rest = StringUtils.removeStart(rest, String.valueOf(','));
                                }
                            } else {
                                rest = "";
                            }
                            if(!tmp[0].isEmpty()) {
                                Node node = new Node();
                                node.mName = tmp[0];
                                where.add(node);
                            }
                            // closing bracket ends the current nesting level
                            finished = true;
                        } else {
                            // No separator is left, so the remainder is the last leaf of this
                            // level.
                            if(rest.length() > 0){
                                Node node = new Node();
                                node.mName = rest;
                                where.add(node);
                            }
                            finished = true;
                        }
                    }
                }
            }

            return rest;
        }
    }
}
