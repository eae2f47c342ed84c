package rs.evvinor.kasa.putGetEngine.filesystem;

/** The HCP exchange uses the same file helpers as the other link drivers (002's FileTool, built into this jar). */
public class FileTool extends rs.evvinor.kasa.putGetEngine.FileTool {
}
