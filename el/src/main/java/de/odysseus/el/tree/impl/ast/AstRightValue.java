package de.odysseus.el.tree.impl.ast;

/**
 * The base of the nodes that are no assignable reference.
 */
public abstract class AstRightValue extends AstNode {
}
