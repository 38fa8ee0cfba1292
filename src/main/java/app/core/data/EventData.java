package app.core.data;

import java.util.HashMap;

/**
 * The data an event carries, each value a String under its key.
 */
public class EventData extends HashMap<String, String> {
}
