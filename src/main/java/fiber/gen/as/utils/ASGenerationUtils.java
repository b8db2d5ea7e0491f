package fiber.gen.as.utils;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.impl.type.base.OpaqueTypeImpl;
import fiber.core.util.StringUtils;
import fiber.gen.api.TermFormatter;
import fiber.gen.as.ASPackageNameResolver;
import fiber.gen.as.ASTypeHelper;
import fiber.gen.as.ActionScriptPackageNameResolver;
import fiber.gen.as.wrapper.ASGenFunctionInformation;
import fiber.gen.as.wrapper.ASGenServiceInfo;
import fiber.gen.util.GenerationUtils;
import fiber.tools.annotations.ClientSideValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ASGenerationUtils extends GenerationUtils {



    public static Map<String, String> buildPackageMap(Model model) {
        // This uses the default ActionScript package name resolver.
        return buildPackageMap(new ASPackageNameResolver(), model);
    }

    public static Map<String, String> buildPackageMap(ActionScriptPackageNameResolver packageNameResolver, Model model) {
        return buildASPackageMap(packageNameResolver, model);
    }

    public String getServiceArgs(FunctionType function, boolean surroundByQuotes, String paramHandling) {
        // Only the exact value "Named" wraps the arguments in an object literal. For parameters a
        // and b this gives {"a":a,"b":b}. With quotes it gives {"a":"a","b":"b"}. Without the wrap
        // it gives a,b.
        boolean namedParamWrap = "Named".equals(paramHandling);
        StringBuffer commaSepServiceArgs = new StringBuffer();
        if (namedParamWrap) {
            commaSepServiceArgs.append('{');
        }
        for (int i = 0; i < function.getParameterTypes().size(); i++) {
            if (i != 0) {
                commaSepServiceArgs.append(',');
            }
            if (namedParamWrap) {
                commaSepServiceArgs.append('"').append(function.getParameterName(i)).append("\":");
            }
            if (surroundByQuotes) {
                commaSepServiceArgs.append('"');
            }
            commaSepServiceArgs.append(function.getParameterName(i));
            if (surroundByQuotes) {
                commaSepServiceArgs.append('"');
            }
        }
        if (namedParamWrap) {
            commaSepServiceArgs.append('}');
        }
        return commaSepServiceArgs.toString();
    }

    /** Pass in a list of Strings and a separator to use and this method will return a String with those items, optionally surrounded by quotes */
    public String formatStringList(Collection<String> list, String separator, boolean surroundByQuotes) {
        StringBuilder formatted = new StringBuilder("");
        for (String item : list) {
            // The separator is added only after something has been written. An empty collection
            // gives "".
            if (formatted.length() > 0) {
                formatted.append(separator);
            }
            if (surroundByQuotes) {
               formatted.append("\"");
            }
            formatted.append(item);
            if (surroundByQuotes) {
               formatted.append("\"");
            }
        }
        return formatted.toString();
    }

    /** Formats an HTTP operation property value: "null" when missing, an array for URL param names, otherwise a quoted string */
    public String formatHttpOperationProperties(String propertyKey, String propertyValue) {
        // Only the urlParamNames key is split into an array. Other values are quoted as given.
        if (propertyValue == null) {
            return "null";
        } else if ("urlParamNames".equals(propertyKey)) {
            return formatStringListAsArray(propertyValue, ", ");
        } else {
            return "\"" + propertyValue + "\"";
        }
    }

    /** Pass in a String annotation value and a separator and this method will return a formatted list of quoted names */
    public String formatStringListAsArray(String listString, String separator) {
        // A null or blank value gives an empty array literal.
        if (StringUtils.isBlank(listString)) {
            return "[]";
        }
        // The length check is against 1 because "[" is already present. For example "a, b" with ",
        // " gives ["a", "b"].
        StringBuilder formatted = new StringBuilder("[");
        for (String item : listString.split("\\s*,\\s*")) {
            if (formatted.length() > 1) {
                formatted.append(separator);
            }
            formatted.append("\"").append(item).append("\"");
        }
        formatted.append("]");
        return formatted.toString();
    }

    /**
     * Convert foo_bar to Foo Bar
     * Convert fooBar to Foo Bar
     */
    public static String toTitleCase(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        StringBuffer result = new StringBuffer();
        // Starting from ' ' capitalises the first character. An uppercase letter after a lowercase
        // one starts a new word. Uppercase after uppercase is lowered, so "URLValue" gives
        // "Urlvalue".
        char prevChar = ' ';
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '_') {
                result.append(' ');
            } else if (prevChar == ' ' || prevChar == '_') {
                result.append(Character.toUpperCase(c));
            } else if (Character.isUpperCase(c) && !Character.isUpperCase(prevChar)) {
                result.append(' ');
                result.append(c);
            } else {
                result.append(Character.toLowerCase(c));
            }
            prevChar = c;
        }
        // The trim removes the space produced by a leading or trailing underscore, so "_foo" gives
        // "Foo".
        return result.toString().trim();
    }


    // Removes the paging parameters from the formatted signature of the given fill function
    public String removePagingParamsFromSignature(Function function, ASTypeHelper typeHelper,  BuildContext buildContext, boolean positionalPaging) {
        if (positionalPaging) {
            return removePositionalPagingParamsFromSignature(function, typeHelper, buildContext);
        } else {
            return removeNamedPagingParamsFromSignature(function, typeHelper, buildContext);
        }
    }

    private String removePositionalPagingParamsFromSignature(Function function, ASTypeHelper typeHelper,  BuildContext buildContext) {
        FunctionType functionType = function.getSignature();
        String signature = typeHelper.format(functionType);
        // Positional paging treats the last two parameters as the paging pair, so fewer than two
        // leaves nothing to remove.
        if (functionType.getArity() < 2) {
            buildContext.warn("Fill function \"{0}\" with paging enabled and positional paging parameters contains less than two arguments.  Signature not modified.",
                new Object[]  { function.getName() });
            return signature;
        }
        // This is built as "name:Type", so it must appear in exactly that form in the formatted
        // signature. For arity 3 it is the second-to-last parameter, for example "startIndex:int".
        String firstPagingParam = functionType.getParameterName(functionType.getArity() - 2) + ":" + typeHelper.format(functionType.getParameterType(functionType.getArity() - 2));
        // cut the signature off where the first paging parameter starts
        signature = signature.substring(0, signature.indexOf(firstPagingParam));
        if (functionType.getArity() > 2) {
            // also drop the comma that separated the remaining parameters from the paging parameters
            int lastCommaIndex = signature.lastIndexOf(',');
            signature = signature.substring(0, lastCommaIndex);
        }
        // For "(q:String, startIndex:int, numItems:int)" the cut leaves "(q:String, ". The comma
        // removal leaves "(q:String)". With exactly two parameters the result is "()".
        signature = signature + ")";
        return signature;
    }

    private String removeNamedPagingParamsFromSignature(Function function, ASTypeHelper typeHelper,  BuildContext buildContext) {
        String signature = typeHelper.format(function.getSignature());
        Type startIndexType = function.getSignature().getParameterType("startIndex");
        Type numItemsType = function.getSignature().getParameterType("numItems");

        // Both paging parameters must exist by name, or the signature is returned unchanged with a
        // warning.
        if (startIndexType == null) {
            buildContext.warn("Fill function \"{0}\" with paging enabled does not contain a \"{1}\" parameter.  Signature not modified.",
                new Object[]  { function.getName(), "startIndex" });
            return signature;
        }
        if (numItemsType == null) {
            buildContext.warn("Fill function \"{0}\" with paging enabled does not contain a \"{1}\" parameter.  Signature not modified.",
                new Object[]  { function.getName(), "numItems" });
            return signature;
        }
        String startIndexToRemove = "startIndex:" + typeHelper.format(startIndexType);
        String numItemsToRemove = "numItems:" + typeHelper.format(numItemsType);
        // Each parameter is removed together with its ", " separator. Trailing separators are
        // tried before leading ones. For "(a:String, startIndex:int, numItems:int)" the steps give
        // "(a:String, numItems:int)" and then "(a:String)".
        signature = signature.replace(startIndexToRemove + ", ", "");
        signature = signature.replace(", " + startIndexToRemove, "");
        signature = signature.replace(numItemsToRemove + ", ", "");
        signature = signature.replace(", " + numItemsToRemove, "");
        // in case numItems was the only param
        signature = signature.replace(numItemsToRemove, "");
        return signature;
    }


    public String removeUpdateParamsFromSignature(String signature, String baseType) {
        String origItemString = "origItem:" + baseType;
        // Removal relies on ", " separators and the literal type name ArrayCollection for changes.
        signature = signature.replace(origItemString + ", ", "");
        signature = signature.replace(", " + origItemString, "");

        signature = signature.replace("changes:ArrayCollection, ", "");
        signature = signature.replace(", changes:ArrayCollection", "");
        return signature;
    }

    public String removePagingParamsFromParamList(String paramList, boolean positionalParams) {
        if (positionalParams) {
            // Positional lists are expected as "," separated names. For example
            // "a,b,startIndex,numItems" gives "a,b".
            int firstComma = paramList.indexOf(',');
            int lastComma = paramList.lastIndexOf(',');
            // a single parameter is left as it is
            if (firstComma != -1) {
                // drop the last two parameters; with only two parameters the list becomes empty
                if (lastComma != firstComma) {
                    paramList = paramList.substring(0, lastComma);
                    lastComma = paramList.lastIndexOf(',');
                    paramList = paramList.substring(0, lastComma);
                } else {
                    paramList = "";
                }
            }
        } else {
            //named paging at this point
            paramList = paramList.replace("startIndex,", "");
            paramList = paramList.replace(",startIndex", "");
            paramList = paramList.replace("numItems,", "");
            paramList = paramList.replace(",numItems", "");
            // in case numItems was the only param
            paramList = paramList.replace("numItems", "");
        }
        return paramList;
    }

    public String removeUpdateParamsFromParamList(String paramList) {
        paramList = paramList.replace("origItem,", "");
        paramList = paramList.replace(",origItem", "");
        paramList = paramList.replace("changes,", "");
        paramList = paramList.replace(",changes", "");
        return paramList;
    }

    public boolean isParameterNameInParamList(String paramToCheck, String paramList) {
        if (paramList != null) {
            // Entries are compared exactly and are not trimmed. A null list gives false.
            String[] paramListArray = paramList.split(",");
            for (String s : paramListArray) {
                if (s.equals(paramToCheck)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Validates the delete annotation of a managed entity.
     * @return true if success, false if not
     */
    private static boolean validateDeleteAnnotation(Entity entity, Function function, ASGenFunctionInformation funcInfo, BuildContext buildContext, Service managingService, String funcArgs) {
        // The bare forms "item" and "id" skip the name check. Any other list must name exactly the
        // identity properties.
        if (funcArgs != null && !funcArgs.equals("item") && !funcArgs.equals("id")) {
            List <String> argsList = Arrays.asList(funcArgs.trim().split("\\s*,\\s*"));
            final boolean illegalDeleteAnnot = !validateArgListMatchEntityIdProperties(entity, argsList);
            if (illegalDeleteAnnot) {
                buildContext.error("Illegal annotation, \"{0}\", specified for delete function of managing service \"{1}\" of entity \"{2}\".  Delete function argument may either be left out or be \"id\", \"item\" or the list of identity properties",
                    funcInfo.getAnnotValue(), managingService.getName(), entity.getName());
                return false;
            }
        }

        // OK, now check to make sure the delete function matches the entity we are currently working on.
        if (function.getSignature().getArity() == 1) {
            Type paramType = function.getSignature().getParameterType(0);
            if (paramType.equals(entity)) {
                return true;
            } else if (paramType.getExpression().equals("opaque")) {
                return true;
            } else if (!validateFunctionSignatureMatchEntityIdProps(entity, function)) {
                buildContext.error("Illegal annotation, \"{0}\", specified for delete function of managing service \"{1}\" of entity \"{2}\".  The matching function must either have exactly one argument matching the type of the managed entity or as many arguments as the number of identity properties of the managed entities, again with matching types.",
                    funcInfo.getAnnotValue(), managingService.getName(), entity.getName());
                return false;
            }
            // This is reached only when the single argument matches the identity property type.
            // "(id)" is appended to the stored annotation value unless it already names arguments.
            if (funcArgs == null) {
                funcInfo.setAnnotValue(funcInfo.getAnnotValue() + "(id)");
            }
        } else {
            // with several arguments the signature must match the identity properties of the entity
            if (!validateFunctionSignatureMatchEntityIdProps(entity, function)) {
                buildContext.error("Illegal annotation, \"{0}\", specified for delete function of managing service \"{1}\" of entity \"{2}\".  The matching function must either have exactly one argument matching the type of the managed entity or as many arguments as the number of identity properties of the managed entities, again with matching types.",
                        funcInfo.getAnnotValue(), managingService.getName(), entity.getName());
                return false;
            }
            // OK, so if they just say delete:deleteSalesOrder, then it is short hand for deleteSalesOrder(id)
            // if they said something else and it did not match the signature (such as deleteSalesOrderLine(id)) then we fail
            // earlier because of a failed call to validateFunctionSignatureMatchEntityIdProps(entity, function)
            if (funcArgs == null) {
                funcInfo.setAnnotValue(funcInfo.getAnnotValue() + "(id)");
            } else if (funcArgs.equals("item")) {
                // since the signature did not match entity, decline if they tried to send in an item
                buildContext.error("Illegal annotation, \"{0}\", specified for delete function of managing service \"{1}\" of entity \"{2}\".  The matching function must either have exactly one argument matching the type of the managed entity or as many arguments as the number of identity properties of the managed entities, again with matching types.",
                        funcInfo.getAnnotValue(), managingService.getName(), entity.getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Checks that the argument list names exactly the identity properties of the entity.
     */
    private static boolean validateArgListMatchEntityIdProperties(Entity entity, List<String> argsList) {
        Collection<IdProperty> idProps = entity.getIdProperties();
        // Order does not matter, but the names must be exactly the identity property names. A
        // repeated name leaves some other identity property unmatched and fails.
        if (idProps.size() != argsList.size()) {
            return false;
        }
        // every identity property has to be named in the argument list
        for (IdProperty idProp : idProps) {
            if (!argsList.contains(idProp.getName())) {
                return false;
            }
        }
       return true;
    }
    
    private static boolean validateFunctionSignatureMatchEntityIdProps(Entity entity, Function function) {
        if (entity.getIdProperties().size() != function.getSignature().getArity()) {
            return false;
        }
        int paramPos = 0;
        // The comparison is by position and type only. The iteration order of the identity
        // properties must match the parameter order, and parameter names are not compared.
        for (IdProperty idprop: entity.getIdProperties()) {
            if (!function.getSignature().getParameterType(paramPos).equals(idprop.getType())) {
                return false;
            }
            paramPos++;
        }
        return true;
    }

    /**
     * Validates the create annotation of a managed entity.
     * @return true if success, false if not
     */
    private static boolean validateCreateAnnotation(Entity entity, Function function, String annotValue, BuildContext buildContext, Service managingService, String funcArgs) {
        if (funcArgs != null) {
            // Create function argument may eithr be left out or be set to "item"
            if (!funcArgs.equals("item")) {
                buildContext.error("Illegal annotation, \"{0}\", specified for create function of managing service \"{1}\" of entity \"{2}\".  Create function argument may either be left out or be set to \"item\"",
                        annotValue, managingService.getName(), entity.getName());
                return false;
            }
        }
        if (function.getSignature().getArity() != 1) {
            buildContext.error(" Illegal annotation, \"{0}\", specified for create function of managing service \"{1}\" of entity \"{2}\".  The matching function must have exactly one argument",
                annotValue, managingService.getName(), entity.getName());
            return false;
        }
        if (!function.getSignature().getParameterType(0).equals(entity) &&
                !function.getSignature().getParameterType(0).getExpression().equals("opaque")) {
            buildContext.error("Illegal annotation, \"{0}\", specified for create function of managing service \"{1}\" of entity \"{2}\".  Create function argument must match the entity type being managed",
                    annotValue, managingService.getName(), entity.getName());
            return false;
        }
        return true;
    }

    /**
     * For update, the annotation can be:
     * (1) update:updateX (single operatoion on item typed to the entity X)
     * (2) update:updateX(item)
     * (3) update:updateX(origItem)  ** this is not a recognized permutation
     * (4) update:updateX(item, origItem) ** legal combo
     * (5) update:updateX(origItem, item) ** also legal combo but will get converted to the combo above (alpha sort)
     * (6) update:updateX(origItem, changes)  ** updating the original item with a list of changes
     * (7) update:updateX(item, origItem, changes)
     **/
    private static boolean validateUpdateAnnotation(Entity entity, Function function, String annotValue,
                                                    BuildContext buildContext, Service managingService, String funcArgs) {
        boolean illegalUpdateAnnot = false;
        if (funcArgs != null) {
            String argsArr[] = funcArgs.trim().split("\\s*,\\s*");
            // sort them since we only allow one order for two "var" situation ... orig, item
            // and this makes it easier to test for combinations
            Arrays.sort(argsArr);
            if (argsArr.length == 1) {
                if (!argsArr[0].equals("item")) {
                    illegalUpdateAnnot = true;
                }
                // The arity error is reported and returned first. A wrong name found above is only
                // reported once the arity matches.
                if (function.getSignature().getArity() != 1) {
                    buildContext.error("Illegal annotation, \"{0}\", specified for update function of managing service \"{1}\" of entity \"{2}\".  The matching function must have exactly " +
                            "{3} arguments",  annotValue, managingService.getName(), entity.getName(), "one");
                    return false;
                }
            } else if (argsArr.length > 3) {
                illegalUpdateAnnot = true;
            } else {
                String lastVal = null;
                for (int i = 0; i < argsArr.length; i++) {
                    String thisVal = argsArr[i];
                    if (!thisVal.equals("item") && !thisVal.equals("origItem") && !thisVal.equals("changes")) {
                        illegalUpdateAnnot = true;
                    }
                    // trying to duplicate "item, item"
                    if (lastVal != null && lastVal.equals(thisVal)) {
                        illegalUpdateAnnot = true;
                    }
                    lastVal = thisVal;
                }
                // With an argument list, only the argument count is compared with the function.
                // Parameter types are not checked.
                if (function.getSignature().getArity() != argsArr.length) {
                    buildContext.error("Illegal annotation, \"{0}\", specified for update function of managing service \"{1}\" of entity \"{2}\".  The matching function must have exactly " +
                            "{3} arguments",  annotValue, managingService.getName(), entity.getName(), argsArr.length);
                    return false;
                }
            }
        } else {
            if (function.getSignature().getArity() != 1) {
                buildContext.error("Illegal annotation, \"{0}\", specified for update function of managing service \"{1}\" of entity \"{2}\".  The matching function must have exactly " +
                        "{3} arguments",  annotValue, managingService.getName(), entity.getName(), "one");
                return false;
            }
            // Without arguments the single parameter must be the entity type or opaque.
            if (!function.getSignature().getParameterType(0).equals(entity) &&
                    !function.getSignature().getParameterType(0).getExpression().equals("opaque")) {
               buildContext.error("Illegal annotation, \"{0}\", specified for update function of managing service \"{1}\" of entity \"{2}\".  Update function argument must match the entity type being managed",
                        annotValue,  managingService.getName(), entity.getName());
                return false;
            }
        }
        if (illegalUpdateAnnot) {
            buildContext.error("Illegal annotation, \"{0}\", specified for update function of managing service \"{1}\" of entity \"{2}\".  Update function argument may either be left out, be set to \"item\", or " +
                    "to a combinatiion of \"item\", \"origItem\", \"changes\" that includes \"item\"",
                        annotValue, managingService.getName(), entity.getName());
                return false;
        }
        return true;
    }

    /**
     * Validates the get annotation of a managed entity.
     * @return true if success, false if not
     */
    private static boolean validateGetAnnotation(Entity entity, Function function, String annotValue, BuildContext buildContext, Service managingService, String funcArgs) {
        //Get function arguments must match the identity properties of the managed entity
        if (funcArgs != null) {
            List<String> argsList = Arrays.asList(funcArgs.trim().split("\\s*,\\s*"));
            // With an argument list the names must be the identity property names in any order.
            // Parameter types are not compared.
            if (function.getSignature().getArity() != argsList.size()) {
                // for get we require the matching function to have the same arity as the annotation.
                buildContext.error("Illegal annotation, \"{0}\", specified for get function of managing service \"{1}\" of entity \"{2}\".  The annotation must have the same number of arguments as the matching function.",
                    annotValue, managingService.getName(), entity.getName());
                return false;
            }
            final boolean illegalGetAnnot = !validateArgListMatchEntityIdProperties(entity, argsList);
            if (illegalGetAnnot) {
                buildContext.error("Illegal annotation, \"{0}\", specified for get function of managing service \"{1}\" of entity \"{2}\".  Get function arguments must match the identity properties of the managed entity",
                        annotValue, managingService.getName(), entity.getName());
                return false;
            }
        } else {
            //just a vanilla get (most common case), so we do not have the args restricted in the get
            // we will implicitly allow the arity to match the number of identity properties in this case
            if (function.getSignature().getArity() != entity.getIdProperties().size()) {
                buildContext.error("Illegal annotation, \"{0}\", specified for get function of managing service \"{1}\" of entity \"{2}\".  The annotation must have the same number of arguments as the matching function.",
                    annotValue, managingService.getName(), entity.getName());
                return false;
            }
            // check that the parameter types match the identity property types
            int idPropIndex = 0;
            // Without arguments, parameter types must equal the identity property types in
            // iteration order.
            for (IdProperty idProperty : entity.getIdProperties()) {
                if (!idProperty.getType().equals(function.getSignature().getParameterType(idPropIndex))) {
                    buildContext.error("Illegal annotation, \"{0}\", specified for get function of managing service \"{1}\" of entity \"{2}\".  Get function arguments must match the identity properties of the managed entity",
                        annotValue, managingService.getName(), entity.getName());
                    return false;
                }
                idPropIndex++;
            }
        }
        return true;
    }

    /** This method will be used to validate annotations like delete, create, update and get */
    public static boolean validateManagedFunctionAnnots(Entity entity, Function function, String annotName, ASGenFunctionInformation functionInfo,
                                                        BuildContext buildContext, Service managingService) {
        String funcArgs = null;
        String annotValue = functionInfo.getAnnotValue();
        if (annotValue.contains("(")) {
            // The arguments are the text between the first '(' and the last character, which is
            // assumed to be ')'. For example "deleteOrder(id)" gives "id" and
            // "updateOrder(origItem, item)" gives "origItem, item". Without '(' funcArgs stays
            // null, and each validator treats null as the short form.
            funcArgs = annotValue.substring(annotValue.indexOf('(') + 1, annotValue.length() - 1);
        }
        if ("delete".equals(annotName)) {
            return validateDeleteAnnotation(entity, function, functionInfo, buildContext, managingService, funcArgs);
        } else if ("create".equals(annotName)) {
            return validateCreateAnnotation(entity, function, annotValue, buildContext, managingService, funcArgs);
        } else if ("update".equals(annotName)) {
            return validateUpdateAnnotation(entity, function, annotValue, buildContext, managingService, funcArgs);
        } else if ("get".equals(annotName))  {
            return validateGetAnnotation(entity, function, annotValue, buildContext, managingService, funcArgs);
        }
        // Annotation names other than delete, create, update and get are accepted without checks.
        return true;
    }

    /** Validate the fillFunc propertySpecifier
     *
     * @param entity the entity
     * @param propertySpecifier the goofy property spec coming from the DataManagement.fillFunc propertySpecifier annotation
     * @param buildContext the fiber generation buildContext
     * @return all of the properties mentioned in the propertySpecifier and if we find an error, we return null
     */
    public static Collection<String> validatePropertySpecifier(Entity entity, String propertySpecifier, BuildContext buildContext)
    {
        // For example "name, age" gives ["name", "age"]. The first unknown name reports one error
        // and returns null, and later names are not checked.
        String[] properties = propertySpecifier.trim().split("\\s*,\\s*");

        for (int i = 0; i < properties.length; i++) {
            String property = properties[i];
            if (entity.getDataProperty(property) == null) {
                buildContext.error("Illegal property specifier \"{0}\".  Entity \"{1}\" does not contain a \"{2}\" data property.",
                        propertySpecifier, entity.getName(), property);
                return null;
            }
        }
        // The returned list is a fixed-size view over the array.
        return Arrays.asList(properties);
    }

    /**
     * Method used to collect all of the DataManagement information from the model and build out map of
     * managed entities for each managing entity to use that will be consumed by the template
     *
     * @param model
     * @param buildContext
     * @return HashMap with key equal to the name of managed service, value equal to the management information for that
     *         service which contains the list of managed entities and the list of functions to be generated for each entity
     */
    public static Map<String, ASGenServiceInfo> buildManagingServiceInfo(Model model, BuildContext buildContext) {
        Map<String, ASGenServiceInfo> managedMap = new HashMap<String, ASGenServiceInfo>();
        for (Entity entity : model.getEntities()) {
            // Find out if it is a managed entity
            Map<String, String> dmAnnotationGroup = entity.getAnnotationGroup("DataManagement");
            if (dmAnnotationGroup != null) {
                // Validate that all the required annotations are there for the managed entity
                // Method will populate the buildContext if there are any problems
                validateAnnotations("DataManagement", entity, buildContext);
                String managingServiceAnnot = entity.getAnnotationItem("DataManagement", "managingService");

                // The managingService key is not null if it is managed, we will check the entity persistence to see if we throw an error
                if (managingServiceAnnot != null) {

                    Service managingService = model.getService(managingServiceAnnot);
                    // The checks short-circuit, so persistence is checked only when the service
                    // exists. On failure the entity is not added to any service info.
                    if (validateDeclarationExists(managingService, buildContext, "Managing service \"{0}\" for entity \"{1}\" not found in model", managingServiceAnnot, entity.getName()) &&
                        validateEntityIsPersistent(entity, buildContext, "Entity \"{0}\" is not persistent.  Managed entities must be persistent", entity.getName())) {
                        // There is one info object per managing service name. Entities that share
                        // a service are added to it in model order.
                        ASGenServiceInfo currentInfo = managedMap.get(managingServiceAnnot);
                        if (currentInfo == null) {
                            currentInfo = new ASGenServiceInfo();
                            managedMap.put(managingServiceAnnot, currentInfo);
                        }
                        currentInfo.getManagedEntities().add(entity);

                        List<String> foundNamesOfDuplicateValues = validateAnnotationValueUniqueness("DataManagement", entity, buildContext);
                        List<String> foundDuplicateValues = getDuplicateAnnotationValues("DataManagement", entity);

                        for (Map.Entry<String, String> entry : dmAnnotationGroup.entrySet()) {
                            String annotName = entry.getKey();
                            String annotValue = entry.getValue();
                            // skip the managing service itself and duplicated annotation values (except for get)
                            if ("managingService".equals(annotName) ||
                               (foundNamesOfDuplicateValues.contains(annotName) && !"get".equals(annotName) && foundDuplicateValues.contains(annotValue))) {
                                // we don't want these showing up as managing functions so we'll move onto processing the next
                                // key/value pair.
                                continue;
                            }

                            if ("fillFunc".equals(annotName) || "findItem".equals(annotName)) {


                                String thisFuncName;
                                String thisFuncType;
                                if ("fillFunc".equals(annotName)) {
                                    thisFuncName = "fill";
                                    thisFuncType = "fillFunc";
                                } else {
                                    thisFuncName = "findItem";
                                    thisFuncType = "findItem";
                                }
                                String entryValue = entry.getValue();

                                // This regex strips out '(some,arg2)', just leaving 'getAllItems'.
                                entryValue = entryValue.replaceAll("\\([A-Za-z0-9,]*\\)", "");
                                // this handles the case of them specifying multiple fill functions as allOrgs,AllStaff, etc
                                String fillFuncs[] = entryValue.trim().split("\\s*,\\s*");
                                for (int i=0; i < fillFuncs.length ; i++) {
                                    String funcName = fillFuncs[i];
                                    Function function = managingService.getFunction(funcName);
                                    if (validateDeclarationExists(function, buildContext, "\"{0}\" annotation specified for function \"{1}\" that does not exist" +
                                            " for managing service \"{2}\" of entity \"{3}\"", thisFuncName, funcName, managingService.getName(), entity.getName())) {
                                        ASGenFunctionInformation funcInfo = new ASGenFunctionInformation();
                                        funcInfo.setFunction(function);
                                        // save the entity this function came from for later
                                        funcInfo.setEntity(entity.getName());
                                        funcInfo.setFunctionType(thisFuncType);

                                        // we want to save the "getAllOrgs" in this case vs. "getAllOrgs(abc,xyz" in the case they
                                        // pass in params in the annotation
                                        funcInfo.setAnnotValue(funcName);
                                        // save the property names in the function out so we can use this in the vtl later for
                                        // rebuilding the callsignature based on what has been submitted
                                        StringBuilder paramNames = new StringBuilder();
                                        for (int j=0 ; j < function.getSignature().getParameterTypes().size() ; j++) {
                                            String paramName = function.getSignature().getParameterName(j);
                                            if (j != 0) {
                                                // Names are joined with "," and no spaces, for
                                                // example "q,startIndex,numItems". The param-list
                                                // helpers in this class match that exact form.
                                                paramNames.append(",");
                                            }
                                            paramNames.append(paramName);
                                        }
                                        funcInfo.setParameters(paramNames.toString());
                                        // We want to know which ones of them have custom annots available on the entity with an option for a property specifier
                                        // that will indicate a subset of the property fields to include.
                                        Map<String, String> fillFuncInfo = entity.getAnnotationGroup(funcName);
                                        if (fillFuncInfo != null) {
                                            String propSpecAnnot = fillFuncInfo.get("propertySpecifier");
                                            // An invalid specifier has already reported its error
                                            // and is simply not stored. The function is still
                                            // registered.
                                            if (propSpecAnnot != null && validatePropertySpecifier(entity, propSpecAnnot, buildContext) != null) {
                                                funcInfo.setPropertySpecifier(propSpecAnnot);
                                            }
                                            // only go find the paging annotations if this is a fill, not findItem
                                            if (thisFuncName.equals("fill")) {
                                                // we need to set the field that tells us if the fillFunc is "paged", such as getEmployeesPaged
                                                funcInfo.setPagingEnabled(Boolean.valueOf(fillFuncInfo.get("pagingEnabled")));
                                                funcInfo.setPositionalPagingParams(Boolean.valueOf(fillFuncInfo.get("positionalPagingParameters")));
                                                // if we have an countOperation annot, set the count function name
                                                String countFunctionName = fillFuncInfo.get("countOperation");
                                                if (countFunctionName != null) {
                                                    Function countFunction = managingService.getFunction(countFunctionName);
                                                    // a missing count function leaves this fill function out
                                                    if (!validateDeclarationExists(countFunction, buildContext, "\"{0}\" annotation specified for function \"{1}\" that does not exist" +
                                                        " for managing service \"{2}\" of entity \"{3}\"", "count", countFunctionName, managingService.getName(), entity.getName())) {
                                                        // This leaves the current fill function without a
                                                        // map entry and moves on to the next name.
                                                        continue;
                                                    }
                                                    // now we have to validate the signature if they have paging enabled and want to use a different count function than a count(q)
                                                    boolean countAndFillArgsMatch = true;
                                                    // if they have paging enabled then the count function arity should be two less than the fill function
                                                    int pagingArityOffset = (funcInfo.isPagingEnabled() ? 2 : 0);
                                                    if (countFunction.getSignature().getArity() != (function.getSignature().getArity() - pagingArityOffset)) {
                                                        countAndFillArgsMatch = false;
                                                        buildContext.error("Argument types for the count function \"{0}\" specified for fill function \"{1}\"" +
                                                           " of managing service \"{2}\" of entity \"{3}\" must match that of the fill function.", countFunctionName, funcName,
                                                            managingService.getName(), entity.getName());
                                                    }
                                                    // when checking the types here, we need to contextualize the arg number,
                                                    // so when they have paging params set, we need to skip the last two
                                                    // and also when we are using named paging params we need to skip those two when they come in below
                                                    int removedPageParamOffset = 0;
                                                    // Fill parameters are walked by position and
                                                    // compared against the count parameters. Paging
                                                    // parameters are skipped, positionally as the last
                                                    // two or by the names startIndex and numItems.
                                                    for (int argCount=0; argCount < function.getSignature().getArity(); argCount ++) {
                                                        String paramName = function.getSignature().getParameterName(argCount);
                                                       if (funcInfo.isPagingEnabled()) {
                                                           if (funcInfo.isPositionalPagingParams()) {
                                                               // skip the last two parameters
                                                               if ((function.getSignature().getArity() - argCount) < 3) {
                                                                   continue;
                                                               }
                                                          } else {
                                                               // skip the named paging parameters
                                                               if (paramName.equals("startIndex") || paramName.equals("numItems")) {
                                                                   removedPageParamOffset++;
                                                                   continue;
                                                               }
                                                          }
                                                       }
                                                       Type fillType = function.getSignature().getParameterType(argCount);
                                                       Type countType = countFunction.getSignature().getParameterType(argCount - removedPageParamOffset);
                                                       // we will allow opaque types to match any data type
                                                       if (!OpaqueTypeImpl.getInstance().equals(fillType) && !OpaqueTypeImpl.getInstance().equals(countType)) {
                                                           if (!fillType.equals(countType)) {
                                                               countAndFillArgsMatch = false;
                                                               buildContext.error("Argument types for the count function \"{0}\" specified for fill function \"{1}\"" +
                                                                  " of managing service \"{2}\" of entity \"{3}\" must match that of the fill function.", countFunctionName, funcName,
                                                                   managingService.getName(), entity.getName());
                                                                // The first mismatch ends the comparison, so the
                                                                // error is reported once per fill and count pair.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // only use the count function if all arguments matched
                                                    if (countAndFillArgsMatch) {
                                                        funcInfo.setCountOperation(countFunctionName);
                                                    }
                                                }
                                                // same idea as countOperation but these will drive different vm methods
                                                funcInfo.setAddItemToCollectionOperation(fillFuncInfo.get("addItemToCollectionOperation"));
                                                funcInfo.setRemoveItemFromCollectionOperation(fillFuncInfo.get("removeItemFromCollectionOperation"));

                                                if (fillFuncInfo.get("pageSize") != null) {
                                                    // A value that is not a decimal integer throws
                                                    // NumberFormatException out of this method.
                                                    funcInfo.setPageSize(Integer.valueOf(fillFuncInfo.get("pageSize")));
                                                }
                                            }
                                        }
                                        // Save the ASGenFunctionInformation in the map that is keyed on the function name
                                        Map<String, ASGenFunctionInformation> currentFuncMap = currentInfo.getFunctionInfoMap();
                                        if (currentFuncMap == null) {
                                            currentFuncMap = new HashMap<String, ASGenFunctionInformation>();
                                            currentInfo.setFunctionInfoMap(currentFuncMap);
                                        }
                                        // The map is keyed by function name across all entities of
                                        // the service. A later entity naming the same function
                                        // replaces the earlier entry.
                                        currentFuncMap.put(funcName, funcInfo);
                                    }
                                }
                            } else if ("dataManager".equals(annotName) || "dataServiceAdapter".equals(annotName)) {
                                // do nothing
                            } else {
                                String funcName;
                                if (annotValue.contains("(")) {
                                    funcName = annotValue.substring(0, annotValue.indexOf('('));
                                } else {
                                    funcName = annotValue;
                                }
                                Function function = managingService.getFunction(funcName);
                                ASGenFunctionInformation funcInfo = new ASGenFunctionInformation();
                                // We don't support argument type matching so if this is say getMyOrg(id)
                                // we want to substitute in the id fields to the function call
                                funcInfo.setAnnotValue(annotValue);
                                // for now, as long as the function name matches, then just use that, ignore attempts to overload by type
                                if (validateDeclarationExists(function, buildContext, "\"{0}\" annotation specified for function \"{1}\" that does not exist" +
                                    " for managing service \"{2}\" of entity \"{3}\"", annotName, funcName, managingService.getName(), entity.getName()) &&
                                    validateManagedFunctionAnnots(entity, function, annotName, funcInfo, buildContext, managingService)) {
                                    funcInfo.setFunction(function);
                                    // save the entity this function came from for later
                                    funcInfo.setEntity(entity.getName());
                                    funcInfo.setFunctionType(annotName);
                                    // Save the ASGenFunctionInformation in the map that is keyed on the function name
                                    Map<String, ASGenFunctionInformation> currentFuncMap = currentInfo.getFunctionInfoMap();
                                    if (currentFuncMap == null) {
                                        currentFuncMap = new HashMap<String, ASGenFunctionInformation>();
                                        currentInfo.setFunctionInfoMap(currentFuncMap);
                                    }
                                    // The same rule applies here: a later entry with the same
                                    // function name replaces the earlier one.
                                    currentFuncMap.put(funcName, funcInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        return managedMap;
    }

    public Collection<String> getAllResourceBundles(Entity entity, TermFormatter formatter) {
        // we just need one entry per resource bundle, so use a set to make sure we don't duplicate
        HashSet<String> allBundles = new HashSet<String>();

        for (Property property : entity.getProperties()) {
            // first get the style message bundles
            Style style = property.getStyle();
            if (style != null) {
                for (LocalizeableStyleMessage message : style.getMessageAspects().values()) {
                    if (message.getBundle() != null) {
                        allBundles.add(message.getBundle());
                    }
                }
                for (Validation validation : style.getValidations()) {
                    if (validation.getBundle() != null) {
                        allBundles.add(validation.getBundle());
                    }
                }
            }
        }
        return allBundles;
    }

    /** This method will return all of the to-one associations for a dependent */
    public Map<Entity, Collection<Property>> getAllToOneAssociatedEntities(Entity entity) {
        // use a hashmap to map the toOneAssociation to a list of the relationship names from the entity to those toOne's
        // there could be more than one relationship from the entity (retailOrg/wholesaleOrg from site, for example)
        HashMap<Entity, Collection<Property>> allEntities = new HashMap<Entity, Collection<Property>>();
        for (Property property : entity.getAssociationProperties()) {
            // Only direct entity types count as to-one. Collection-typed associations are left
            // out.
            if (property.getType().isEntity()) {
                // this is a toOne association
                if (!allEntities.containsKey(property.getType())) {
                    // Several properties may lead to the same entity, so each entity maps to a
                    // list of properties.
                    allEntities.put((Entity)property.getType(), new ArrayList());
                }
                allEntities.get(property.getType()).add(property);
            }
        }
        return allEntities;
    }

    /**
     * Returns the value for the [RemoteClass] tag of the valueObject: the ServerProperties "RemoteClass" annotation if present,
     * the Java package qualified name for LCDS or SAP types, and otherwise the > notation unless it is turned off.
     *
     * @param model The Model
     * @param type this can be either a StructuredType or an Entity
     * @return The string value to go into the static [RemoteClass(someProperty)] of the class decl for the associated valueObject file
     */
    public String getRemoteClassTag(Model model, StructuredType type) {
        String remoteClassString = null;
        String remoteClassAnnot = type.getAnnotationItem("ServerProperties", "RemoteClass");
        // An explicit RemoteClass annotation wins. Next comes the package-qualified name for LCDS
        // or SAP types. Otherwise it is ">Name", or null when it is turned off.
        if (remoteClassAnnot != null) {
            remoteClassString = remoteClassAnnot;
        } else {
            // in this case they do not have an annotation on the object defined to explicitly say what the [RemoteClass]
            // should be, but if they are using LCDS or have SAP annotation, then we will generate one
            if (serverTypeIsLCDS(type) || hasSapAnnotationGroup(type)) {
                String packageName = getJavaPackageName(model, type);
                remoteClassString = packageName + "." + type.getName();
            } else {
                // otherwise use the > means of specifying the package name
                if (includeRemoteClass(type)) {
                    remoteClassString = ">" + type.getName();
                }
            }
        }
        return remoteClassString;
    }

    /* The [RemoteClass] is left out when IncludeRemoteClass is set to nonempty. */
    private boolean includeRemoteClass(StructuredType type) {
        String value = type.getAnnotationItem("ServerProperties", "IncludeRemoteClass");
        // Only the exact value "nonempty" turns the tag off. A missing value keeps it.
        return !"nonempty".equals(value);
    }

    private String getJavaPackageName(Model model, StructuredType type) {
        // try for the package first on the specific type
        String packageName = type.getAnnotationItem("JavaGeneration", "Package");
        if (packageName == null) {
            // if not, check the model
            packageName = model.getAnnotationItem("JavaGeneration", "Package");
        }
        if (packageName == null) {
            // then just use the name of the model
            packageName = model.getName();
        }
        return packageName;
    }

    public String getArgumentName(String orig) {
        // if the property name is a reserved word in ActionScript, then use 'item' for the parameter name
        if (ClientSideValidator.isActionScriptKeyword(orig)) {
            return "item";
        }
        return orig;
    }

    /** This method will return the unique names of the entities returned by the functions of the service,
     * either directly or as the element type of a returned collection
     */
    public List<String> getUniqueEntityReturnTypesForFunctions(Service service) {
        List<String> functionsWithUniqueReturnTypes = new ArrayList<String>();

        Collection<fiber.core.api.service.Function> functions = service.getFunctions();

        for (fiber.core.api.service.Function function : functions) {
            fiber.core.api.type.FunctionType signature = function.getSignature();

            // Functions without a signature, or whose return type is not one of these two kinds,
            // are ignored.
            if ((signature != null) &&
                ((signature.getReturnType() instanceof Entity) || (signature.getReturnType() instanceof CollectionType))){
                Type returnType = signature.getReturnType();
                if (returnType.isEntity()) {
                    Entity etv = (Entity)returnType;
                    // we only want one function per foreign key detail entity
                    if (!functionsWithUniqueReturnTypes.contains(etv.getName())) {
                       functionsWithUniqueReturnTypes.add(etv.getName());
                    }
                } else if (returnType.isCollectionType()) {
                    if (((CollectionType)returnType).getElementType().isEntity()) {
                        // this is a collection of details (such as getActiveOptions():Array<SectionGroupBulletListMapCustomOption>)
                           Entity etv = (Entity)((CollectionType)returnType).getElementType();
                        // we only want one function per foreign key detail entity
                        if (!functionsWithUniqueReturnTypes.contains(etv.getName())) {
                           functionsWithUniqueReturnTypes.add(etv.getName());
                        }
                    }
                }
            }
        }
        return functionsWithUniqueReturnTypes;
    }

    /** needsValidityCalculation
     * If the property has any style validations, or needs a required or length calculation, then
     * we need the model to go through a validation process
     */
    public boolean needsValidityCalculation(Property property, ASTypeHelper typeHelper) {
        return needsStyleValidationCalculation(property) || needsRequiredCalculation(property, typeHelper) || needsLengthCalculation(property);
    }

    /** needsStyleValidationCalculation
     * True if the property has a style with any validations
     */
    public boolean needsStyleValidationCalculation(Property property) {
        return property.getStyle() != null &&  property.getStyle().getValidations().size() > 0;
    }

    /** needsRequiredCalculation
     * True for data properties that are not optional, not identity or version fields and not of an unboxed ActionScript type
     */
    public boolean needsRequiredCalculation(Property property, ASTypeHelper typeHelper) {
        if (property.isData()) {
            DataProperty dataProp = (DataProperty) property;

            // Optional, identity, version and unboxed ActionScript types never need a required
            // check.
            return !(dataProp.isOptional() || dataProp.isId() || dataProp.isVersion() || typeHelper.isASUnboxedType(dataProp.getType()));
        }
        return false;
    }

    /** needsLengthCalculation
     * True for data properties that have a length greater than zero
     */
    public boolean needsLengthCalculation(Property property) {
        if (!property.isData()) {
            return false;
        }
        // A length of zero or less means there is no length limit to check.
        return ((DataProperty)property).getLength() > 0;
    }

    public static String getServiceType(Service service) {
        String serviceType = service.getAnnotationItem("ActionScriptGeneration", "ServiceType");
        if (serviceType == null) {
            // Services without a ServiceType annotation are "Custom", which is not one of the
            // standard RPC types below.
            serviceType = "Custom";
        }
        return serviceType;
    }

    public static boolean hasStandardRPCServiceType(Service service) {
        String serviceType = getServiceType(service);
        return "RemoteObject".equals(serviceType) || "WebService".equals(serviceType) ||
            "HTTPMultiService".equals(serviceType) || "AbstractServiceExtension".equals(serviceType);
    }
}
