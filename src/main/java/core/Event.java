package core;

/** Something that happens to the contact store, handed to MessageHandler.onEvent. */
public interface Event {
}
