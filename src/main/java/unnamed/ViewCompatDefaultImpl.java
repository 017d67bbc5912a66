package unnamed;

/**
 * Adds nothing; all behaviour comes from NodeInfoCompatImpl.
 */
public final class ViewCompatDefaultImpl extends NodeInfoCompatImpl {
}
