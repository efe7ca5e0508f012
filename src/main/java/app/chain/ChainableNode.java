/*
 * A link in a chain, where next() returns the following node.
 */
package app.chain;

public interface ChainableNode {

    ChainableNode next();
}
