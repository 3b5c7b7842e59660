/*
 * Holds a move tree parsed from JSON as a flat node array linked by indices. Each node's k is the
 * index of its first child and s the index of its next sibling, 0 means none, and node 0 is the
 * root. Nodes store no parent link, so parentOf scans the array, which makes depth and getMovePath
 * cost grow with tree size. loadTree must run before any other method, because they all read data.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoveTree
{
    // Field names are the keys of the tree JSON: c = label, k = first child, m = move, s = next sibling
    class Node
    {
        String c;
        int id;
        int k;
        String m;
        int s;
    }

    class TreeData
    {
        Map<String, Integer> board;
        Node[] nodes;
    }

    private TreeData data;

    private Node getNode(int i)
    {
        return data.nodes[i];
    }

    private int nodeCount()
    {
        return data.nodes.length;
    }

    public Map<String, Integer> getBoard()
    {
        return data.board;
    }

    int depth(int n)
    {
        int d = 0;
        while(n != 0) {
            n = parentOf(n);
            d++;
        }
        return d;
    }

    int firstChild(int n)
    {
        Node np = getNode(n);
        return np.k > 0? np.k: -1;
    }

    /**
     * A node is either some node's first child or a later sibling; for a sibling the search moves
     * to the previous sibling and repeats. Example: root.k=1 and node1.s=2, so parentOf(2) finds
     * node1, then parentOf(1) returns 0.
     */
    int parentOf(int n)
    {
        if(n == 0)
            return -1;
        int total = nodeCount();
        for(int i = 0;i < total;i++) {
            Node np = getNode(i);
            if(np.k == n)
                return i;
        }
        for(int i = 0;i < total;i++) {
            Node np = getNode(i);
            if(np.s == n)
                return parentOf(i);
        }
        return -1;
    }

    String getLabel(int node)
    {
        return getNode(node).c;
    }

    String getRootLabel()
    {
        return getLabel(0);
    }

    /**
     * Counts the nodes on the first-child chain, including the start. Example: root→1→3, where
     * node 3 has no child, gives 3; -1 gives 0.
     */
    int childChainLength(int root)
    {
        if(root == -1)
            return 0;
        return childChainLength(firstChild(root)) + 1;
    }

    /**
     * Gives the first child only at even depth with an even chain length. Example: depth 0 and
     * chain length 2 returns firstChild; length 3 returns -1.
     */
    int nextMoveChild(int root)
    {
        if((depth(root) & 1) != 0)
            return -1;
        if((childChainLength(root) & 1) == 0)
            return firstChild(root);
        return -1;
    }

    public void loadTree(String rsp)
    {
        data = new Gson().fromJson(rsp, TreeData.class);
    }

    String[] getMovePath(int n)
    {
        List<String> moves = new ArrayList<>();
        // Stops at the root, whose m is never included; inserting at index 0 orders the moves from
        // root to node.
        while(n > 0) {
            Node np = getNode(n);
            moves.add(0, np.m);
            n = parentOf(n);
        }
        return moves.toArray(new String[0]);
    }

    int findChildByMove(int node, int fromFile, int fromRank, int toFile, int toRank, int movingPieceCode, int promote)
    {
        int child = data.nodes[node].k;
        if(child > 0) {
            String candidate = MoveNotation.toMoveString(fromFile, fromRank, toFile, toRank, movingPieceCode, promote);
            do {
                Node cn = data.nodes[child];
                // Matching is by prefix, so stored moves may carry extra trailing text; the first
                // matching sibling wins.
                if(cn.m.startsWith(candidate))
                    return child;
                child = cn.s;
            } while(child > 0);
        }
        return -1;
    }
}
