/*
 * Changes one step of ASGenerator: the value object generator it creates gets a Gravity child
 * template while keeping ValueObjectSuper.ftl for the super class. As a result, only the
 * once-written T.as differs.
 */
package fiber.gen.as;

import fiber.gen.as.vo.ASValueObjectGenerator;

/**
 * Generates ActionScript for a Gravity (GraniteDS) server, as ASGenerator does, except that each
 * value object class registers the fully qualified name of its Java class as its [RemoteClass]
 * alias (the ServerProperties RemoteClass annotation, else the JavaGeneration Package of the type,
 * else of the model, else the model name, followed by the type name).
 */
public class GravityASGenerator extends ASGenerator {

    @Override
    protected ASValueObjectGenerator createValueObjectGenerator() {
        ASValueObjectGenerator generator = super.createValueObjectGenerator();
        generator.setTemplateNames("ValueObjectSuper.ftl", "GravityValueObject.ftl");
        return generator;
    }
}
