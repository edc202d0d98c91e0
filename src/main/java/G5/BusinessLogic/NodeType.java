/*
 * Kinds of node Main can start, named by its first argument.
 */
package G5.BusinessLogic;

public enum NodeType {
	ANDROID, BACKEND
}
