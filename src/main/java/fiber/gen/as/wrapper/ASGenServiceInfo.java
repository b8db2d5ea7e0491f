/*
 * Its two pieces of state are owned differently. The entity list is created once and returned
 * live, so callers fill it by adding to it. The function map is instead replaced whole through its
 * setter, and the getter returns that same object.
 */
package fiber.gen.as.wrapper;

import fiber.core.api.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a managing service manages: its managed entities, and the functions that manage them by
 * function name (null until one is found).
 */
public class ASGenServiceInfo
{
  private final List<Entity> managedEntities = new ArrayList<Entity>();
  private Map<String, ASGenFunctionInformation> functionInfoMap;

  public List<Entity> getManagedEntities()
  {
    return managedEntities;
  }

  public Map<String, ASGenFunctionInformation> getFunctionInfoMap()
  {
    return functionInfoMap;
  }

  public void setFunctionInfoMap(Map<String, ASGenFunctionInformation> functionInfoMap)
  {
    this.functionInfoMap = functionInfoMap;
  }
}
