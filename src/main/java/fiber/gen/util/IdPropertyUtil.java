/*
 * Derives column names for identity properties. It reads them from a property's DMS annotations,
 * or builds a name from a prefix and the property name when no column is given.
 */
package fiber.gen.util;

import fiber.core.api.entity.Property;
import fiber.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the storage columns of identity properties from their DMS annotations.
 */
public class IdPropertyUtil {

	/**
	 * @return the property's DMS JoinColumns, split at commas and trimmed, else its DMS ColumnName,
	 *         else an empty list (also for a null property)
	 */
	public static List<String> getJoinColumnsBasedOnAnnotations(Property property) {
		List<String> columns = new ArrayList<String>();
		if (property == null) {
			return columns;
		}
		String joinColumns = property.getAnnotationItem("DMS", "JoinColumns");
		// JoinColumns takes precedence, and ColumnName is read only when JoinColumns is missing or
		// blank.
		if (StringUtils.isBlank(joinColumns)) {
			joinColumns = property.getAnnotationItem("DMS", "ColumnName");
		}
		if (!StringUtils.isBlank(joinColumns)) {
			// Blank pieces are dropped, so " a , ,b" gives ["a", "b"].
			for (String column : StringUtils.split(joinColumns, ',')) {
				if (!StringUtils.isBlank(column)) {
					columns.add(column.trim());
				}
			}
		}
		return columns;
	}

	/**
	 * @return the column name when given, else the property name after the prefix and '_', for
	 *         example "order_id" for prefix "order" and property "id"
	 */
	public static String formatIdNameForPersistentEntity(String columnName, Property idProperty, String prefix) {
		if (columnName != null) {
			return columnName;
		}
		// A null prefix gives the property name alone. idProperty is only used here, when no
		// column name is given.
		return prefix == null ? idProperty.getName() : prefix + "_" + idProperty.getName();
	}
}
