/*
 * Base of all properties. Its kind tests all answer false until a subclass overrides them, and
 * buildStructure turns the optional style name into a Style from the owner's model.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.Style;
import fiber.core.impl.MemberImpl;

/**
 * A property, optionally styled by a style of the model named in the FML; neither data, nor an
 * association, nor a source unless a subclass says so.
 */
public abstract class PropertyImpl extends MemberImpl implements Property {

    protected String styleName;

    protected Style style;

    protected PropertyImpl(Location location, String name) {
        super(location, name);
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public Style getStyle() {
        return style;
    }

    public boolean isData() {
        return false;
    }

    public boolean isAssociation() {
        return false;
    }

    public boolean isSource() {
        return false;
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        // A property without a style name builds successfully and keeps style null.
        if (styleName == null) {
            return true;
        }
        style = owner.getModel().getStyle(styleName);
        if (style == null) {
            // The error is reported and false returned, leaving style null. setStyleName only has
            // an effect when called before buildStructure.
            buildContext.error(location, "unknown style \"{0}\" in \"{1}\"", styleName, name);
        }
        return style != null;
    }
}
