/*
 * Implementations decide what counts as implicit; getImplicitServices returns just that subset,
 * which getAllServices lists after the explicit ones.
 */
package fiber.gen.as.wrapper;

import fiber.core.api.service.Service;

import java.util.Collection;

/**
 * Answers which services a resolved model has for ActionScript generation: those it declares
 * (explicit) and those made for its managed types (implicit).
 */
public interface ServiceCollectionProvider
{
  /** @return the explicit services, then the implicit ones */
  Collection<Service> getAllServices();

  Collection<Service> getImplicitServices();
}
