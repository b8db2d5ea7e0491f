<#-- As ValueObject.ftl, but the alias is the Java class name, by which a Gravity (GraniteDS) server maps classes. -->
<#assign javaPackage = (type.getAnnotationItem("JavaGeneration", "Package"))!((model.getAnnotationItem("JavaGeneration", "Package"))!model.name)>
package ${packageMap.get(type.name)}
{
[RemoteClass(alias="${(type.getAnnotationItem("ServerProperties", "RemoteClass"))!(javaPackage + "." + type.name)}")]
public class ${type.name} extends _Super_${type.name}
{
}
}
