package net.vallania;

import de.measite.minidns.DNSMessage;
import de.measite.minidns.MiniDNSException;
import de.measite.minidns.Question;
import de.measite.minidns.hla.ResolutionUnsuccessfulException;

import java.util.Collections;
import java.util.Set;

public class DnsResult {
    private final Question question;
    /**
     * The set of all answers retrieved.
     */
    private final Set answers;
    /**
     * The set of all validated answers retrieved.
     */
    private final Set validatedAnswers;
    /**
     * Whether a validated answer set was given and is empty.
     */
    private final boolean empty;
    /**
     * The response code retrieved in the DNS lookups.
     */
    private final DNSMessage.RESPONSE_CODE responseCode;

    private ResolutionUnsuccessfulException resolutionFailure;

    /**
     * A null response throws before any field is set, so every instance has a response code and an
     * answer set.
     */
    DnsResult(Question question, DNSMessage response, Set validatedAnswers)
            throws MiniDNSException.NullResultException {
        if (response == null) {
            throw new MiniDNSException.NullResultException(question.asMessageBuilder().build());
        }

        this.question = question;
        this.responseCode = response.responseCode;

        Set answers = response.getAnswersFor(question);
        // Make sure that the answer set we expose is not modifiable.
        if (answers == null) {
            // Answers is never null: a missing set becomes empty, and neither form can be modified
            // by callers.
            this.answers = Collections.emptySet();
        } else {
            this.answers = Collections.unmodifiableSet(answers);
        }
        // Without a validated set, empty stays false, so hasNoResults is true only when a
        // validated set was given and is empty.
        if (validatedAnswers == null) {
            this.validatedAnswers = null;
            this.empty = false;
        } else {
            this.validatedAnswers = Collections.unmodifiableSet(validatedAnswers);
            empty = this.validatedAnswers.isEmpty();
        }
    }

    /**
     * Guards the answer getters: any response code other than NO_ERROR makes them throw
     * IllegalStateException with the failure as cause, while question, response code and
     * isSuccessful stay readable.
     */
    private void ensureSuccessful() {
        ResolutionUnsuccessfulException failure = getResolutionFailure();
        if (failure != null) {
            throw new IllegalStateException(
                    "Can not perform operation because the DNS resolution was unsuccessful", failure);
        }
    }

    /**
     * Get the set of all answers to the DNS query represented by this result.
     *
     * @return the set of DNS answers.
     */
    public Set getAnswers() {
        ensureSuccessful();
        return answers;
    }

    /**
     * Get the question behind this DNS result.
     *
     * @return the DNS question
     */
    public Question getQuestion() {
        return question;
    }

    /**
     * Get the reason why the DNS resolution underlying this result was unsuccessful, meaning the {@link #responseCode} was not {@link
     * DNSMessage.RESPONSE_CODE#NO_ERROR}.
     * @return the failure, or null if the resolution was successful.
     */
    public ResolutionUnsuccessfulException getResolutionFailure() {
        if (isSuccessful()) {
            return null;
        }

        // Created on first request and reused, so repeated calls return the same object.
        if (resolutionFailure == null) {
            resolutionFailure = new ResolutionUnsuccessfulException(question, responseCode);
        }
        return resolutionFailure;
    }

    /**
     * Get the response code of this result.
     *
     * @return the response code.
     */
    public DNSMessage.RESPONSE_CODE getResponseCode() {
        return responseCode;
    }


    /**
     * Get the validated set of all answers to the DNS query represented by this result.
     *
     * @return the set of validated DNS answers.
     */
    public Set getValidatedAnswers() {
        ensureSuccessful();
        return validatedAnswers;
    }

    /**
     * Checks whether a validated answer set was given and is empty.
     *
     * @return true if the validated answer set is empty.
     */
    public boolean hasNoResults() {
        ensureSuccessful();
        return empty;
    }

    /**
     * Check if the DNS resolution underlying this result was successful, meaning that the response code was {@link
     * DNSMessage.RESPONSE_CODE#NO_ERROR}.
     *
     * @return true the DNS resolution underlying this result was successful, otherwise false.
     */
    public boolean isSuccessful() {
        return responseCode == DNSMessage.RESPONSE_CODE.NO_ERROR;
    }
}
