/*
 * Collects the messages and validations declared for a named style. Each one is stored as a bundle
 * and key pair in one private message class, which serves as both kinds.
 */
package fiber.core.impl.style;

import fiber.core.api.Location;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.impl.AnnotatedImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A style of the model: localizable messages by aspect, and validations, each read from a
 * resource bundle by key.
 */
public class StyleImpl extends AnnotatedImpl implements Style {

    /**
     * Keeps aspects in the order they were added. Adding an aspect again replaces its message but
     * keeps its first position.
     */
    private final Map<String, LocalizeableStyleMessage> messageAspects = new LinkedHashMap<String, LocalizeableStyleMessage>();

    private final List<Validation> validations = new ArrayList<Validation>();

    public StyleImpl(Location location, String name) {
        super(location, name);
    }

    /**
     * Returns the live map, not a copy, so callers see later additions and can change it.
     */
    public Map<String, LocalizeableStyleMessage> getMessageAspects() {
        return messageAspects;
    }

    /**
     * Returns the live list, so validations added afterwards show up in collections obtained
     * earlier.
     */
    public Collection<Validation> getValidations() {
        return validations;
    }

    public void addMessageAspect(String aspect, String bundle, String key) {
        messageAspects.put(aspect, new Message(bundle, key));
    }

    public void addValidation(String name, String bundle, String key) {
        validations.add(new Message(bundle, key));
    }

    /**
     * A message in a bundle, by key.
     */
    private static final class Message implements LocalizeableStyleMessage, Validation {
        private final String bundle;
        private final String key;

        Message(String bundle, String key) {
            this.bundle = bundle;
            this.key = key;
        }

        public String getBundle() {
            return bundle;
        }

        public String getKey() {
            return key;
        }
    }
}
