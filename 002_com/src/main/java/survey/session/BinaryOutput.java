package survey.session;

import java.util.ArrayList;

/**
 * The ordered entries of a Session2.
 */
public class BinaryOutput extends ArrayList<SessionEntry> {
}
