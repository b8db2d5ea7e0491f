<#-- The service wrapper class, written only when absent, so that users can add to it. -->
package ${packageMap.get(service.name)}
{
public class ${service.name} extends _Super_${service.name}
{
}
}
