package de.odysseus.el.tree;

/**
 * A node of an expression tree, read by ConditionsConversion.
 */
public interface Node {

    int getCardinality();

    Node getChild(int i);
}
