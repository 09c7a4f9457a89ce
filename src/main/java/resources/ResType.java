package resources;

/**
 * Resource types, named as Resources.getIdentifier expects them.
 */
public enum ResType {
    id
}
