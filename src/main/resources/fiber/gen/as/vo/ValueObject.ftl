<#-- The value object class, written only when absent, so that users can add to it. -->
<#assign remoteClass = util.getRemoteClassTag(model, type)!>
package ${packageMap.get(type.name)}
{
<#if remoteClass?has_content>
[RemoteClass(alias="${remoteClass}")]
</#if>
public class ${type.name} extends _Super_${type.name}
{
}
}
