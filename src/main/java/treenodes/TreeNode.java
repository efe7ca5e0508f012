package treenodes;

public interface TreeNode extends Node2 {

    /**
     * A nested marker interface with no members of its own. Like TreeNode, it extends Node2.
     */
    public interface ChildNode extends Node2{
    }

}
