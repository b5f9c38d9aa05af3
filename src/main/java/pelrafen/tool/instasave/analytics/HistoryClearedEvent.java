package pelrafen.tool.instasave.analytics;

/**
 * Posted on EventBus when the user clears the history in the settings screen.
 */
public class HistoryClearedEvent {
}
