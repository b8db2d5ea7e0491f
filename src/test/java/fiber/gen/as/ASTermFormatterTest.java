package fiber.gen.as;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.RecordingBuildContext;
import fiber.gen.as.utils.ASGenerationUtils;

import java.io.File;

import org.junit.jupiter.api.Test;

class ASTermFormatterTest {

    @Test
    void formatsTheExampleModelsExpressionsAsActionScript() {
        RecordingBuildContext context = new RecordingBuildContext();
        Model model = new FmlModelPersistenceFactory().newModelLoader().loadModel(new File("examples/model.fml"), context, true);
        StructuredType cart = model.getStructuredType("Cart");
        StructuredType purchase = model.getStructuredType("Purchase");
        ASTypeHelper typeHelper = new ASTypeHelper(model, context, ASGenerationUtils.buildPackageMap(model), cart);
        ASTermFormatter formatter = new ASTermFormatter(typeHelper, model, context);
        assertEquals("String(this.tags.getItemAt(0))", formatter.format(((DerivedProperty) cart.getChildByName("firstTag")).getTerm()));
        assertEquals("(this.tags.contains(\"gift\") || new ArrayCollection([\"x\", \"y\"]).contains(this.firstTag))",
            formatter.format(((DerivedProperty) cart.getChildByName("hasGiftTag")).getTerm()));
        assertEquals("((this.total > 1000) && !(this.customer == null))",
            formatter.format(purchase.getVariants().iterator().next().getSelectorTerm()));
        assertEquals("[mx.collections.ArrayCollection]", typeHelper.getImports().toString());
        assertEquals("[]", context.errors.toString());
    }
}
