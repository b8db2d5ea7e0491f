<#-- The class of a service, which the user edits: written only when it does not exist. -->
package ${typeHelper.getPackageName(service)};

/**
 * The service ${service.name} of the model ${model.name}: implement its functions here by
 * overriding those of ${service.name}Base.
 */
<#if springIntegration!false>
@org.springframework.stereotype.Service
</#if>
public class ${service.name} extends ${service.name}Base
{
}
