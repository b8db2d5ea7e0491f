<#-- The super class of a service wrapper, regenerated each time: a method per function, sending the
     operation of its name (or of its remoteFunction annotation) through the service control. -->
<#assign controls = {"WebService": "mx.rpc.soap.WebService", "HTTPMultiService": "mx.rpc.http.HTTPMultiService"}>
<#assign control = (service.getAnnotationItem("ActionScriptGeneration", "ServiceControl"))!(controls[serviceType]!"mx.rpc.remoting.RemoteObject")>
<#assign body>
<#if managedEntities??>
/**
 * Manages <#list managedEntities as entity>${entity.name}<#sep>, </#list>.
 */
</#if>
public class _Super_${service.name}
{
    protected var serviceControl:${typeHelper.addImport("mx.rpc.AbstractService")} = new ${typeHelper.addImport(control)}();

    public function _Super_${service.name}()
    {
        serviceControl.destination = "${service.name}";
    }
<#list service.functions as function>
<#assign signature = function.signature>
<#assign managed = (functionMap.get(function.name))!>

    /**
<#if managed?has_content>
     * The ${managed.functionType} function of ${managed.entity}.
</#if>
     * @return the token of the call<#if signature.returnType.expression != "void">, whose result is ${typeHelper.format(signature.returnType)}</#if>
     */
    public function ${function.name}${typeHelper.format(signature)}:${typeHelper.addImport("mx.rpc.AsyncToken")}
    {
        return serviceControl.getOperation("${(function.getAnnotationItem("ActionScriptGeneration", "remoteFunction"))!function.name}").send(${util.getServiceArgs(signature, false, "")});
    }
</#list>
}
</#assign>
package ${packageMap.get(service.name)}
{
<#list typeHelper.imports>
<#items as qualifiedName>
import ${qualifiedName};
</#items>

</#list>
${body}}
