/*
 * Reads an FML file in three passes. SAX parsing builds a tree of Node objects with locations,
 * check reports and prunes the elements that break the grammar table, and the remaining tree is
 * turned into model objects. Errors all go to the build context and are counted in a pushed error
 * scope, so any error from this load makes the result null. With resolve set, a model without
 * errors is also resolved after its structure is built. The loader keeps the build context in a
 * field for its error helper, so one instance must not run two loads at once.
 */
package fiber.core.impl.xml;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.impl.AnnotatedImpl;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.MemberImpl;
import fiber.core.impl.ModelImpl;
import fiber.core.impl.entity.CriteriaFilterImpl;
import fiber.core.impl.entity.DataPropertyImpl;
import fiber.core.impl.entity.DerivedPropertyImpl;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.entity.FilterImpl;
import fiber.core.impl.entity.IdPropertyImpl;
import fiber.core.impl.entity.MethodImpl;
import fiber.core.impl.entity.PassthroughFilterImpl;
import fiber.core.impl.entity.PropertyImpl;
import fiber.core.impl.entity.VariantImpl;
import fiber.core.impl.service.FunctionImpl;
import fiber.core.impl.service.ParameterImpl;
import fiber.core.impl.service.ServiceImpl;
import fiber.core.impl.style.StyleImpl;
import fiber.core.impl.type.StructuredTypeImpl;
import fiber.core.impl.view.SourceImpl;
import fiber.core.impl.view.SourcePropertyImpl;
import fiber.core.impl.view.ViewImpl;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Loads FML models (see the README for the language). Every error goes to the build context at
 * its location in the file (path, line, column): bad XML, an unknown or misplaced element, an
 * unknown or missing attribute, a bad value, a duplicate name, an unknown type, style or mappedBy
 * property. After any error the loader returns null.
 */
public class FmlModelLoader {

    /** Element name to its attributes (required ones marked !) and the elements it contains. */
    private static final Map<String, String[]> GRAMMAR = new HashMap<String, String[]>();

    static {
        // Each rule lists attribute names and child element names separated by spaces, and ! marks
        // a required attribute. Only model may be the root, and an element may appear only under a
        // parent whose rule lists it.
        rule("model", "name!", "annotation entity valuetype view service style");
        rule("annotation", "group!", "item");
        rule("item", "name! value!", "");
        rule("entity", "name! persistent", "annotation id property derived filter method variant");
        rule("valuetype", "name!", "annotation property derived method variant");
        rule("view", "name!", "annotation source property derived filter method variant");
        rule("id", "name! type! length style", "annotation");
        rule("property", "name! type length optional version mappedBy style source", "annotation");
        rule("derived", "name! expression! type style", "annotation");
        rule("filter", "name! criteria query", "annotation param");
        rule("method", "name! returns body", "annotation param");
        rule("variant", "name! selector!", "annotation");
        rule("source", "name! type! index filter", "annotation");
        rule("service", "name!", "annotation function");
        rule("function", "name! returns", "annotation param");
        rule("param", "name! type!", "annotation");
        rule("style", "name!", "annotation validation message");
        rule("validation", "name! bundle key", "");
        rule("message", "aspect! bundle key", "");
    }

    private static void rule(String element, String attributes, String children) {
        // Both lists are padded with spaces so that check can search for " name " or " name! " as
        // whole words, the first and last entries included. An empty child list becomes "  ",
        // which matches no element.
        GRAMMAR.put(element, new String[] { " " + attributes + " ", " " + children + " " });
    }

    /**
     * Set at the start of each load and used by error; it stays set after the load returns.
     */
    private BuildContext buildContext;

    public Model loadModel(File file, BuildContext buildContext) {
        return loadModel(file, buildContext, false);
    }

    /**
     * @param resolve whether to resolve the model too; a model that fails to resolve then gives
     *        null
     */
    public Model loadModel(File file, BuildContext buildContext, boolean resolve) {
        Location location = new LocationImpl(file.getPath());
        // try-with-resources closes the stream whether or not parsing succeeds; failing to open or
        // close the file is reported here.
        try (InputStream input = new FileInputStream(file)) {
            return load(new InputSource(input), location, buildContext, resolve);
        } catch (IOException e) {
            buildContext.error(location, "cannot read the model: {0}", e.getMessage());
            return null;
        }
    }

    /**
     * @param location the location of the model file, whose path the messages give
     */
    public Model loadModel(Reader reader, Location location, BuildContext buildContext) {
        // Loads from a reader never resolve the model.
        return load(new InputSource(reader), location, buildContext, false);
    }

    private Model load(InputSource input, Location location, BuildContext buildContext, boolean resolve) {
        this.buildContext = buildContext;
        // Errors are counted from here, so only this load's errors decide whether the model is
        // returned; each path below pops exactly once.
        buildContext.pushErrorCount();
        Node root = read(input, location.getPath());
        if (root != null) {
            // Grammar errors are reported but do not stop the load; the pruned tree lets model
            // building see only elements that fit.
            check(root, "");
        }
        // A root that is not a model, or a model without a name, has already been reported by
        // check; building is skipped because it needs the name.
        if (root != null && root.name.equals("model") && root.get("name") != null) {
            ModelImpl model = model(root);
            // The structure is built only when there are no errors so far, and resolution runs
            // only when that succeeds and was requested; the short-circuit order matters.
            if (buildContext.getCurrentErrorCount() == 0 && model.buildStructure(buildContext) && resolve) {
                model.resolve(buildContext, false);
            }
            // Any error recorded during this load, including ones from building or resolving,
            // makes the result null.
            return buildContext.popErrorCount() == 0 ? model : null;
        }
        buildContext.popErrorCount();
        return null;
    }

    private Node read(InputSource input, String path) {
        Deque<Node> open = new ArrayDeque<Node>();
        List<Node> root = new ArrayList<Node>();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(input, new DefaultHandler() {
                private Locator locator;

                @Override
                public void setDocumentLocator(Locator locator) {
                    this.locator = locator;
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // The location is taken at the start tag, from the locator the parser supplied
                    // through setDocumentLocator.
                    Node node = new Node(qName, new LocationImpl(path, locator.getLineNumber(), locator.getColumnNumber()));
                    for (int i = 0; i < attributes.getLength(); i++) {
                        node.attributes.put(attributes.getQName(i), attributes.getValue(i));
                    }
                    (open.isEmpty() ? root : open.peek().children).add(node);
                    // The top of the stack is the innermost open element. An element met with an
                    // empty stack goes to the root list, and every other element is attached to
                    // the top in document order.
                    open.push(node);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    open.pop();
                }
            });
            // A well-formed document has exactly one root element, so this list holds one node
            // here.
            return root.get(0);
        } catch (SAXParseException e) {
            // Parse errors keep the line and column of the fault; other failures carry only the
            // path.
            buildContext.error(new LocationImpl(path, e.getLineNumber(), e.getColumnNumber()), "bad XML: {0}", e.getMessage());
        } catch (SAXException | ParserConfigurationException | IOException e) {
            buildContext.error(new LocationImpl(path), "cannot read the model: {0}", e.getMessage());
        }
        return null;
    }

    /**
     * Checks the elements and attributes against the grammar, leaving out of the tree the
     * elements that do not fit, so that the rest can still be read for more errors.
     *
     * @return true when the element fits
     */
    private boolean check(Node node, String parent) {
        String[] rule = GRAMMAR.get(node.name);
        // Only model is allowed as the root. The parent's rule always exists, because an element's
        // children are checked only after the element's own rule was found.
        boolean allowed = parent.isEmpty() ? node.name.equals("model") : GRAMMAR.get(parent)[1].contains(" " + node.name + " ");
        if (rule == null || !allowed) {
            // A rejected element is not descended into, so its children raise no further errors.
            return error(node, "unexpected element <{0}>", node.name);
        }
        boolean ok = true;
        for (String attribute : node.attributes.keySet()) {
            // Example: for <id name="x" type="t" foo="1">, neither " foo " nor " foo! " occurs in
            // " name! type! length style ", so foo is reported.
            if (!rule[0].contains(" " + attribute + " ") && !rule[0].contains(" " + attribute + "! ")) {
                ok = error(node, "unknown attribute \"{0}\" of <{1}>", attribute, node.name);
            }
        }
        for (String attribute : rule[0].trim().split(" ")) {
            // Required attributes are the entries ending in !, and the ! is stripped before the
            // lookup.
            if (attribute.endsWith("!") && !node.attributes.containsKey(attribute.substring(0, attribute.length() - 1))) {
                ok = error(node, "<{0}> needs the attribute \"{1}\"", node.name, attribute.substring(0, attribute.length() - 1));
            }
        }
        // Children are checked even when this element's attributes were wrong, so all their errors
        // are reported. An element with any error is then dropped by its parent, but the root is
        // never dropped, since load keeps it whatever check returns.
        node.children.removeIf(child -> !check(child, node.name));
        return ok;
    }

    private ModelImpl model(Node root) {
        ModelImpl model = new ModelImpl(root.location, root.get("name"));
        // Annotations come from the annotation children of the element itself.
        annotate(model, root);
        for (Node node : root.children) {
            if (node.name.equals("style")) {
                StyleImpl style = annotate(new StyleImpl(node.location, node.get("name")), node);
                for (Node child : node.children) {
                    if (child.name.equals("validation")) {
                        style.addValidation(child.get("name"), child.get("bundle"), child.get("key"));
                    } else if (child.name.equals("message")) {
                        style.addMessageAspect(child.get("aspect"), child.get("bundle"), child.get("key"));
                    }
                }
                // A duplicate style is reported and the loop goes on.
                if (!model.addStyle(style)) {
                    error(node, "duplicate style \"{0}\"", style.getName());
                }
            } else if (!node.name.equals("annotation")
                && !model.addDefinition(node.name.equals("service") ? service(node) : structuredType(node))) {
                // Every remaining child that is neither a style nor an annotation is a service or
                // a structured type. It is built before the duplicate test, so its own errors are
                // reported as well.
                error(node, "duplicate definition \"{0}\"", node.get("name"));
            }
        }
        return model;
    }

    private ServiceImpl service(Node node) {
        ServiceImpl service = annotate(new ServiceImpl(node.location, node.get("name")), node);
        for (Node child : node.children) {
            if (child.name.equals("function")) {
                FunctionImpl function = new FunctionImpl(child.location, child.get("name"), returnType(child));
                parameters(function.getParameters(), child);
                // The duplicate is reported yet still added; the reported error alone makes load
                // return null.
                if (service.getFunction(function.getName()) != null) {
                    error(child, "duplicate function \"{0}\"", function.getName());
                }
                service.addFunction(annotate(function, child));
            }
        }
        return service;
    }

    private StructuredTypeImpl structuredType(Node node) {
        String name = node.get("name");
        // persistent defaults to true. Any element other than entity and view, here only
        // valuetype, becomes a plain StructuredTypeImpl.
        StructuredTypeImpl type = node.name.equals("entity") ? new EntityImpl(node.location, name, bool(node, "persistent", true))
            : node.name.equals("view") ? new ViewImpl(node.location, name) : new StructuredTypeImpl(node.location, name);
        annotate(type, node);
        for (Node child : node.children) {
            if (child.name.equals("annotation")) {
                continue;
            }
            MemberImpl member = annotate(member(child, type instanceof ViewImpl), child);
            // Tested here so that a duplicate is reported at its element rather than thrown by
            // addChild.
            if (type.getChildByName(member.getName()) != null) {
                error(child, "duplicate member \"{0}\" of \"{1}\"", member.getName(), name);
            } else {
                // The new type has not been built yet, so addChild only stores the member.
                type.addChild(member);
            }
        }
        return type;
    }

    private MemberImpl member(Node node, boolean inView) {
        Location location = node.location;
        String name = node.get("name");
        switch (node.name) {
        case "id":
            return data(new IdPropertyImpl(location, name, node.get("type")), node);
        case "property":
            // Example: in a view, a property without source fails the first test; outside a view,
            // a property with source, or one without type, fails.
            if (inView != node.attributes.containsKey("source") || !inView && !node.attributes.containsKey("type")) {
                error(node, "a property of a view needs \"source\", one of another type \"type\" (and no \"source\")");
            }
            if (inView) {
                return styled(new SourcePropertyImpl(location, name, node.get("source"), node.get("type")), node);
            }
            DataPropertyImpl property = data(new DataPropertyImpl(location, name, node.get("type")), node);
            property.setOptional(bool(node, "optional", false));
            property.setVersion(bool(node, "version", false));
            property.setMappedByName(node.get("mappedBy"));
            return property;
        case "derived":
            return styled(new DerivedPropertyImpl(location, name, node.get("expression"), node.get("type")), node);
        case "filter":
            if (node.attributes.containsKey("criteria") == node.attributes.containsKey("query")) {
                error(node, "filter \"{0}\" needs exactly one of \"criteria\" and \"query\"", name);
            }
            // With both attributes query wins; with neither, a criteria filter with a null
            // criteria is built.
            FilterImpl filter = node.attributes.containsKey("query") ? new PassthroughFilterImpl(location, name, node.get("query"))
                : new CriteriaFilterImpl(location, name, node.get("criteria"), false);
            parameters(filter.getParameters(), node);
            return filter;
        case "method":
            MethodImpl method = new MethodImpl(location, name, returnType(node), node.get("body"));
            parameters(method.getParameters(), node);
            return method;
        case "variant":
            return new VariantImpl(location, name, node.get("selector"));
        default:
            // Only source reaches this branch, because the grammar admits no other child kinds
            // under entity, valuetype or view, and the caller skips annotations.
            return new SourceImpl(location, name, node.get("type"), node.get("index"), node.get("filter"));
        }
    }

    private <T extends DataPropertyImpl> T data(T property, Node node) {
        String length = node.get("length");
        try {
            // An absent length is stored as 0, and trim allows surrounding spaces: " 40 " gives
            // 40.
            property.setLength(length != null ? Integer.parseInt(length.trim()) : 0);
        } catch (NumberFormatException e) {
            // On a bad number setLength is not called, and the property is still styled and
            // returned.
            error(node, "length \"{0}\" of \"{1}\" is not a number", length, property.getName());
        }
        return styled(property, node);
    }

    private <T extends PropertyImpl> T styled(T property, Node node) {
        property.setStyleName(node.get("style"));
        return property;
    }

    private void parameters(List<ParameterImpl> parameters, Node node) {
        for (Node child : node.children) {
            if (child.name.equals("param")) {
                ParameterImpl parameter = annotate(new ParameterImpl(child.location, child.get("name"), child.get("type")), child);
                for (ParameterImpl other : parameters) {
                    if (other.getName().equals(parameter.getName())) {
                        // The duplicate is reported but still added, as with duplicate functions.
                        error(child, "duplicate parameter \"{0}\"", parameter.getName());
                    }
                }
                parameters.add(parameter);
            }
        }
    }

    private static String returnType(Node node) {
        // A method or function without returns gets the return type void.
        return node.attributes.getOrDefault("returns", "void");
    }

    private <T extends AnnotatedImpl> T annotate(T target, Node node) {
        for (Node group : node.children) {
            if (group.name.equals("annotation")) {
                for (Node item : group.children) {
                    // The grammar requires group, name and value, and elements lacking them were
                    // pruned, so none is null here. Items are applied in document order.
                    target.setAnnotationItem(group.get("group"), item.get("name"), item.get("value"));
                }
            }
        }
        return target;
    }

    private boolean bool(Node node, String attribute, boolean otherwise) {
        String value = node.get(attribute);
        // Only the exact lowercase words are accepted, though Boolean.parseBoolean alone would
        // also take "TRUE". Any other value is reported and then read as false.
        if (value != null && !Arrays.asList("true", "false").contains(value)) {
            error(node, "\"{0}\" of <{1}> must be true or false, not \"{2}\"", attribute, node.name, value);
        }
        return value != null ? Boolean.parseBoolean(value) : otherwise;
    }

    private boolean error(Node node, String message, Object... args) {
        buildContext.error(node.location, message, args);
        // Always returns false, so callers can write ok = error(...) or return error(...).
        return false;
    }

    /** An element read from the file. */
    private static final class Node {
        final String name;
        final Location location;
        /**
         * Insertion order is kept, so unknown-attribute errors come in the order the parser
         * delivered the attributes.
         */
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        final List<Node> children = new ArrayList<Node>();

        Node(String name, Location location) {
            this.name = name;
            this.location = location;
        }

        String get(String attribute) {
            return attributes.get(attribute);
        }
    }
}
