package com.adobe.model.core.generators.wrapper;

import fiber.core.api.Location;

import java.io.File;

/**
 * A message reported during a build, with its location, level and text
 */
public class BuildMessage
{
	/**
	 * Location associated with this build message (can be {@code null})
	 */
	protected Location location;
	
	/**
	 * Location of the main file being processed when this message event occurred (can be {@code null})
	 */
	protected Location baseFileLocation;
	
	/**
	 * Message level
	 */
	protected int messageLevel;
	
	/**
	 * Message
	 */
	protected String message;
	
	/**
	 * Uri
	 */
	protected String uri = ""; //$NON-NLS-1$
	
	/**
	 * Line number  (1-based)
	 */
	protected int line = -1;
	
	/**
	 * Column number (1-based)
	 */
	protected int column = -1;
	
	/**
	 * Constructor
	 */
	public BuildMessage(Location baseFileLocation, String uri, int level, String message, int line, int column) 
	{
		// Passing a null Location makes the getters fall back to the uri, line and column set
		// below.
		this(baseFileLocation, null, level, message);
		this.uri = uri;
		this.line = line;
		this.column = column;
	}
	
	/**
	 * Constructor
	 */
	public BuildMessage(Location baseFileLocation, Location location, int level, String message) 
	{
		this.baseFileLocation = baseFileLocation;
		this.location = location;
		this.messageLevel = level;
		this.message = message;
	}

	/**
	 * get the {@link Location} associated with this build message 
	 * @return {@code Location} object or {@code null} if no location is associated with this message
	 */
	public Location getLocation() 
	{
		return location;
	}

	/**
	 * get the message level
	 * @return An integer representing the message level (warning, error, info, etc.)
	 */
	public int getMessageLevel() 
	{
		return messageLevel;
	}

	/**
	 * Get the message associated with this build message 
	 * @return The message text
	 */
	public String getMessage() 
	{
		return message;
	}

	/**
	 * get the line number associated with this message if the location is not specified
	 * @return The line number or -1 if no line number is available or can be determined.  This value is 1 based. NOTE: If {@link #getLocation()} is not {@code null} then this value will always match the line number in the location, regardless of what value was passed to the constructor.
	 */
	public int getLine() 
	{
		// A non-null location always wins, so the line given to the uri constructor is ignored
		// then.
		return (location != null) ? location.getLine() : line;
	}

	/**
	 * get the column number associated with this message
	 * @return The column number or -1 if no column number is available or can be determined.  This value is 1 based. NOTE: If {@link #getLocation()} is not {@code null} then this value will always match the column number in the location, regardless of what value was passed to the constructor.
	 */
	public int getColumn() 
	{
		// Same rule as getLine: the location's column replaces the stored one.
		return (location != null) ? location.getColumn() : column;
	}

	/**
	 * get the uri to the source file the generated the message
	 * @return The uri to the source file
	 */
	public String getURI() 
	{
		// Turns the location path into a file URI, e.g. "/ws/p/a.fml" gives "file:/ws/p/a.fml".
		// File resolves a relative path against the working directory.
		return (location != null) ? new File(location.getPath()).toURI().toString() : uri;
	}
}
