package events;

/**
 * Stand-in for the analytics and billing services' event sinks that the app component is built
 * with. Those services are not rebuilt here and nothing sends them events.
 */
public interface EventSink {
}
