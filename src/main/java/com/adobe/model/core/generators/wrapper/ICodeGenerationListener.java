package com.adobe.model.core.generators.wrapper;

/**
 * Callback interface for notifying listeners about the completion of code generation events
 */
public interface ICodeGenerationListener 
{
    /**
     * Implementations should process the code generation results returned by this call
     * @param generationResult The completed code generation
     */
    public void codeGenerationComplete(CodeGenerationWrapper generationResult);
}
