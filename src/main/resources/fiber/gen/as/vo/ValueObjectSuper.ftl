<#-- The super class of a value object, regenerated each time: a property per data, id and source
     property, and a getter computing each derived property. -->
<#assign body>
public class _Super_${type.name}
{
<#list type.properties as property>
<#if property.data || property.source>
    public var ${property.name}:${typeHelper.format(property.type)};
<#elseif (property.term)??>

    public function get ${property.name}():${typeHelper.format(property.type)}
    {
        return ${termFormatter.format(property.term)};
    }
</#if>
</#list>
}
</#assign>
package ${packageMap.get(type.name)}
{
<#list typeHelper.imports>
<#items as qualifiedName>
import ${qualifiedName};
</#items>

</#list>
${body}}
