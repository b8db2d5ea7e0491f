/*
 * Holds one managing function's record, filled through setters and kept by function name in
 * ASGenServiceInfo's function map. Only the entity, kind, annotation value and the two paging
 * flags can be read back here. Nothing is validated or derived: each setter stores its argument as
 * given, null included.
 */
package fiber.gen.as.wrapper;

import fiber.core.api.service.Function;

/**
 * How a function of a managing service manages an entity, as its DataManagement annotations say:
 * the kind (functionType: fillFunc, findItem, get, create, update, delete...), the annotation value,
 * and for fill functions the parameter names, property specifier, paging and collection operations.
 */
public class ASGenFunctionInformation
{
  private Function function;
  private String entity;
  /**
   * Kept as free text; no setter checks it against the fill, find or CRUD kinds.
   */
  private String functionType;
  /**
   * The annotation value as a raw string, stored without parsing.
   */
  private String annotValue;
  private String parameters;
  private String propertySpecifier;
  /**
   * Both paging flags are primitives and read false until set.
   */
  private boolean pagingEnabled;
  private boolean positionalPagingParams;
  private String countOperation;
  private String addItemToCollectionOperation;
  private String removeItemFromCollectionOperation;
  /**
   * Boxed, so it stays null until set, unlike the primitive flags beside it.
   */
  private Integer pageSize;

  public void setFunction(Function function)
  {
    this.function = function;
  }

  /** @return the name of the managed entity */
  public String getEntity()
  {
    return entity;
  }

  public void setEntity(String entity)
  {
    this.entity = entity;
  }

  public String getFunctionType()
  {
    return functionType;
  }

  public void setFunctionType(String functionType)
  {
    this.functionType = functionType;
  }

  public String getAnnotValue()
  {
    return annotValue;
  }

  public void setAnnotValue(String annotValue)
  {
    this.annotValue = annotValue;
  }

  public void setParameters(String parameters)
  {
    this.parameters = parameters;
  }

  public void setPropertySpecifier(String propertySpecifier)
  {
    this.propertySpecifier = propertySpecifier;
  }

  public boolean isPagingEnabled()
  {
    return pagingEnabled;
  }

  public void setPagingEnabled(boolean pagingEnabled)
  {
    this.pagingEnabled = pagingEnabled;
  }

  public boolean isPositionalPagingParams()
  {
    return positionalPagingParams;
  }

  public void setPositionalPagingParams(boolean positionalPagingParams)
  {
    this.positionalPagingParams = positionalPagingParams;
  }

  public void setCountOperation(String countOperation)
  {
    this.countOperation = countOperation;
  }

  public void setAddItemToCollectionOperation(String operation)
  {
    addItemToCollectionOperation = operation;
  }

  public void setRemoveItemFromCollectionOperation(String operation)
  {
    removeItemFromCollectionOperation = operation;
  }

  public void setPageSize(Integer pageSize)
  {
    this.pageSize = pageSize;
  }
}
