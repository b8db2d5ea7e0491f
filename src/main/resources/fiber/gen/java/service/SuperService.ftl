<#-- The super class of a service: one method per function, written again on every generation.
     The body is written first so that it records its imports. -->
<#assign packageName = typeHelper.getPackageName(service)>
<#assign body>
/**
 * The functions of the service ${service.name} of the model ${model.name}. This class is written
 * again on every generation: implement the functions in ${service.name}.
 */
public abstract class ${service.name}Base
{
<#list service.functions as f>
<#if !f?is_first>

</#if>
   public ${typeHelper.format(f.signature.returnType)} ${f.name}(${util.formatParameters(f)})
   {
      throw new UnsupportedOperationException("${f.name}");
   }
</#list>
}
</#assign>
package ${packageName};
<#list typeHelper.getImports(packageName)>

<#items as i>
import ${i};
</#items>
</#list>

${body}
