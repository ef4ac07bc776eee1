/*
 * Declares a model class with no fields and no methods.
 */
package me.twig.twigme.models;

public class CardAttachmentModel {
}
