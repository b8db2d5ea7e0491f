<#-- examples/templates/JavaBean.ftl: the built-in JavaBean.ftl with a header comment, to show -t. -->
<#assign packageName = typeHelper.getPackageName(entity)>
<#assign dataProperties = entity.properties?filter(p -> p.data)>
<#assign body>
/**
 * The entity ${entity.name} of the model ${model.name}.
 */
public class ${entity.name}
{
<#list dataProperties as p>
   private ${typeHelper.formatBoxed(p.type)} ${p.name}<#if p.type.collectionType> = new ${typeHelper.addImport("java.util.ArrayList", false)}<>()</#if>;
</#list>
<#list dataProperties as p>

   public ${typeHelper.formatBoxed(p.type)} get${p.name?cap_first}()
   {
      return ${p.name};
   }

   public void set${p.name?cap_first}(${typeHelper.formatBoxed(p.type)} ${p.name})
   {
      this.${p.name} = ${p.name};
   }
</#list>
<#list util.getDerivedProperties(entity) as p>

   /**
    * @return ${p.expression?html}
    */
   public ${typeHelper.format(p.type)} get${p.name?cap_first}()
   {
      return ${termFormatter.format(p.term)};
   }
</#list>
}
</#assign>
// ${entity.name}.java, generated from the model ${model.name} by examples/templates/JavaBean.ftl
package ${packageName};
<#list typeHelper.getImports(packageName)>

<#items as i>
import ${i};
</#items>
</#list>

${body}
