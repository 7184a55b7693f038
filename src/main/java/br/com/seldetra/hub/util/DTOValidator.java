/*
 * Runs Bean Validation on a DTO and turns all of its constraint violations into one
 * RequisicaoJsonException with status 400. A null object passes without any check.
 */
package br.com.seldetra.hub.util;

import br.com.seldetra.hub.exception.RequisicaoJsonException;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.http.HttpStatus;

/**
 * Utilitário para validar DTOS pela anotações
 **/
public final class DTOValidator<T> {
	
	/**
	 * Valida objeto informado
	 * 
	 * @param object objeto para validar
	 */
	public void validate(final T object) {
		
		if (object != null) {			
			final ValidatorFactory factory =  Validation.buildDefaultValidatorFactory();
			final Validator validator = factory.getValidator();
			
			final Set<ConstraintViolation<T>> validate = validator.validate(object);			
			if (!validate.isEmpty()) {
				// The message joins each violation's raw message template, not the interpolated
				// text. Set iteration order is not specified, so the order of the parts can vary
				// between runs.
				String message = "";
				for (final ConstraintViolation<T> constraint : validate) {
					message += constraint.getMessageTemplate()+", ";					
				}
				// Removes the trailing ", ". The set is non-empty here, so at least two characters
				// exist: templates a and b build "a, b, ", which becomes "a, b".
				message = message.substring(0, message.length()-2);
				throw new RequisicaoJsonException(message, HttpStatus.BAD_REQUEST);
			}			
		}
		
	}
	
}
