/*
 * Exercises static and instance helpers of ASGenerationUtils on small models. It checks the
 * per-service info of managed functions, the removal of paging parameters from a signature
 * formatted by ASTypeHelper, and the collection of entity return types.
 */
package fiber.gen.as.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiber.core.api.Model;
import fiber.core.api.service.Function;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.RecordingBuildContext;
import fiber.gen.as.ASTypeHelper;
import fiber.gen.as.wrapper.ASGenFunctionInformation;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ASGenerationUtilsTest {

    private final RecordingBuildContext context = new RecordingBuildContext();

    private Model load(String name) {
        return new FmlModelPersistenceFactory().newModelLoader().loadModel(new File("src/test/resources/" + name), context, true);
    }

    @Test
    void buildManagingServiceInfoReportsAMissingManagingService() {
        // An entity whose managing service is missing gives an empty map and exactly one error.
        assertTrue(ASGenerationUtils.buildManagingServiceInfo(load("as-unmanaged.fml"), context).isEmpty());
        assertEquals(1, context.errors.size());
        assertTrue(context.errors.get(0).contains("Managing service \"Nowhere\" for entity \"Item\" not found"), context.errors.toString());
    }

    @Test
    void pagingParametersAreCutFromTheFormattedSignature() {
        Model model = load("as-shop.fml");
        Function function = model.getService("Sales").getFunction("findPaged");
        // The helper is given the package map of the model and null.
        ASTypeHelper typeHelper = new ASTypeHelper(model, context, ASGenerationUtils.buildPackageMap(model), null);
        assertEquals("(customer:String, startIndex:int, numItems:int)", typeHelper.format(function.getSignature()));
        ASGenerationUtils util = new ASGenerationUtils();
        // With true, the trailing startIndex and numItems parameters are removed from
        // "(customer:String, startIndex:int, numItems:int)", leaving "(customer:String)".
        assertEquals("(customer:String)", util.removePagingParamsFromSignature(function, typeHelper, context, true));
        // named paging finds the parameters by name, wherever they stand
        Function named = model.getService("Sales").getFunction("findFrom");
        assertEquals("(customer:String)", util.removePagingParamsFromSignature(named, typeHelper, context, false));
    }

    @Test
    void managedFunctionsOfAnEntityAreListedWithTheirAnnotations() {
        Model model = load("as-shop.fml");
        // The outer map is keyed by service name and the inner one by function name.
        Map<String, ASGenFunctionInformation> functions = ASGenerationUtils.buildManagingServiceInfo(model, context).get("Sales").getFunctionInfoMap();
        // countFrom takes the parameters of findFrom but its named paging ones
        assertEquals(List.of(), context.errors);
        assertTrue(functions.containsKey("findFrom"));
        assertEquals("deleteOrder(id)", functions.get("deleteOrder").getAnnotValue());
        // Each entity returned by a function of Sales appears once: Order before Line.
        assertEquals(List.of("Order", "Line"), new ASGenerationUtils().getUniqueEntityReturnTypesForFunctions(model.getService("Sales")));
    }
}
