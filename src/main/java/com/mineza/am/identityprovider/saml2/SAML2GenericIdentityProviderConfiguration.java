/*
 * Holds the settings of one SAML 2.0 identity provider as a mutable bean, with a getter and setter
 * for each field. It keeps this service provider's entity, the remote provider's URLs and
 * certificate, request signing, assertion encryption, the requested authentication context, and
 * how remote metadata is obtained. Fields default to null, false or zero except the six given
 * explicit defaults. The one derived getter turns the stored comparison string into the OpenSAML
 * enumeration.
 */
package com.mineza.am.identityprovider.saml2;

import com.mineza.am.identityprovider.saml2.utils.SAMLConstants;

import io.gravitee.am.identityprovider.api.IdentityProviderConfiguration;

import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;

public class SAML2GenericIdentityProviderConfiguration implements IdentityProviderConfiguration {

    /**
     * Defaults to MANUAL, but the setter does no check, so passing null stores null.
     */
    private IdpMetadataProviderType idpMetadataProvider = IdpMetadataProviderType.MANUAL;

    private String entityId;

    private String signInUrl;

    private String signOutUrl;

    private String signingCertificate;

    private String protocolBinding;

    private String nameIdFormat;

    /**
     * Names a SAML attribute whose value, when present in the assertion, replaces the NameID as
     * the user id. A null or empty name keeps the NameID.
     */
    private String userIdAttribute;

    /**
     * Defaults to the string form of EXACT. The enum getter below maps that value, and any value
     * it does not recognise, back to EXACT.
     */
    private String authnContextComparison = AuthnContextComparisonTypeEnumeration.EXACT.toString();

    /**
     * Defaults to the SAMLConstants password-protected-transport reference. Setting
     * doNotSendRequestedAuthnContext does not clear it.
     */
    private String authnContextClassRef = SAMLConstants.SAML2_PASSWORD_PROTECTED_TRANSPORT;

    /**
     * Like every boolean flag here, this starts false until set.
     */
    private boolean requestSigned;

    private String requestSigningAlgorithm;

    private String graviteeCertificate;

    private boolean wantAssertionsEncrypted;

    private boolean useSignCertificateForEncryptedAssertions;

    private String graviteeEncryptedAssertionCertificate;

    private boolean doNotSendRequestedAuthnContext;

    /**
     * A primitive int, so it can never be null, and it starts at 0. No range is enforced.
     */
    private int dateValidationTolerance = 0;

    private String idpEntityId;

    private String idpMetadataUrl;

    /**
     * Both URL timeouts are boxed Integers that default to 10_000. Unlike the int tolerance, their
     * setters can store null, so readers must handle that case.
     */
    private Integer idpMetadataUrlConnectTimeout= 10_000;

    private Integer idpMetadataUrlIdleTimeout= 10_000;

    private String idpMetadataFile;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IdpMetadataProviderType getIdpMetadataProvider() {
        return idpMetadataProvider;
    }

    public void setIdpMetadataProvider(IdpMetadataProviderType idpMetadataProvider) {
        this.idpMetadataProvider = idpMetadataProvider;
    }

    public String getSignInUrl() {
        return signInUrl;
    }

    public void setSignInUrl(String signInUrl) {
        this.signInUrl = signInUrl;
    }

    public String getSignOutUrl() {
        return signOutUrl;
    }

    public void setSignOutUrl(String signOutUrl) {
        this.signOutUrl = signOutUrl;
    }

    public String getSigningCertificate() {
        return signingCertificate;
    }

    public void setSigningCertificate(String signingCertificate) {
        this.signingCertificate = signingCertificate;
    }

    public String getProtocolBinding() {
        return protocolBinding;
    }

    public void setProtocolBinding(String protocolBinding) {
        this.protocolBinding = protocolBinding;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public void setNameIdFormat(String nameIdFormat) {
        this.nameIdFormat = nameIdFormat;
    }

    public String getUserIdAttribute() {
        return userIdAttribute;
    }

    public void setUserIdAttribute(String userIdAttribute) {
        this.userIdAttribute = userIdAttribute;
    }

    public String getAuthnContextComparison() {
        return authnContextComparison;
    }

    /**
     * Matches the stored string case-sensitively against the lowercase names. For example,
     * "better" gives BETTER, while "Better", "EXACT" or any unknown text falls through to EXACT. A
     * null string makes the switch throw NullPointerException, and setAuthnContextComparison(null)
     * allows that state.
     */
    public AuthnContextComparisonTypeEnumeration getAuthnContextComparisonTypeEnumeration() {
        switch (authnContextComparison) {
            case "minimum":
                return AuthnContextComparisonTypeEnumeration.MINIMUM;
            case "maximum":
                return AuthnContextComparisonTypeEnumeration.MAXIMUM;
            case "better":
                return AuthnContextComparisonTypeEnumeration.BETTER;
            case "exact":
            default:
                return AuthnContextComparisonTypeEnumeration.EXACT;
        }
    }

    /**
     * Stores any string unchecked. Bad values only show up later, as EXACT from the enum getter.
     */
    public void setAuthnContextComparison(String authnContextComparison) {
        this.authnContextComparison = authnContextComparison;
    }

    public String getAuthnContextClassRef() {
        return authnContextClassRef;
    }

    public void setAuthnContextClassRef(String authnContextClassRef) {
        this.authnContextClassRef = authnContextClassRef;
    }

    public boolean isRequestSigned() {
        return requestSigned;
    }

    public void setRequestSigned(boolean requestSigned) {
        this.requestSigned = requestSigned;
    }

    public String getRequestSigningAlgorithm() {
        return requestSigningAlgorithm;
    }

    public void setRequestSigningAlgorithm(String requestSigningAlgorithm) {
        this.requestSigningAlgorithm = requestSigningAlgorithm;
    }

    public String getGraviteeCertificate() {
        return graviteeCertificate;
    }

    public void setGraviteeCertificate(String graviteeCertificate) {
        this.graviteeCertificate = graviteeCertificate;
    }

    public boolean isWantAssertionsEncrypted() {
        return wantAssertionsEncrypted;
    }

    public boolean isUseSignCertificateForEncryptedAssertions() {
        return useSignCertificateForEncryptedAssertions;
    }

    public String getGraviteeEncryptedAssertionCertificate() {
        return graviteeEncryptedAssertionCertificate;
    }

    public void setWantAssertionsEncrypted(boolean wantAssertionsEncrypted) {
        this.wantAssertionsEncrypted = wantAssertionsEncrypted;
    }

    public void setUseSignCertificateForEncryptedAssertions(boolean useSignCertificateForEncryptedAssertions) {
        this.useSignCertificateForEncryptedAssertions = useSignCertificateForEncryptedAssertions;
    }

    public void setGraviteeEncryptedAssertionCertificate(String graviteeEncryptedAssertionCertificate) {
        this.graviteeEncryptedAssertionCertificate = graviteeEncryptedAssertionCertificate;
    }

    public boolean isDoNotSendRequestedAuthnContext() {
        return doNotSendRequestedAuthnContext;
    }

    public void setDoNotSendRequestedAuthnContext(boolean doNotSendRequestedAuthnContext) {
        this.doNotSendRequestedAuthnContext = doNotSendRequestedAuthnContext;
    }

    public int getDateValidationTolerance() {
        return dateValidationTolerance;
    }

    /**
     * Negative values are stored as given.
     */
    public void setDateValidationTolerance(int dateValidationTolerance) {
        this.dateValidationTolerance = dateValidationTolerance;
    }

    public String getIdpEntityId() {
        return idpEntityId;
    }

    public void setIdpEntityId(String idpEntityId) {
        this.idpEntityId = idpEntityId;
    }

    public String getIdpMetadataUrl() {
        return idpMetadataUrl;
    }

    public void setIdpMetadataUrl(String idpMetadataUrl) {
        this.idpMetadataUrl = idpMetadataUrl;
    }

    public Integer getIdpMetadataUrlConnectTimeout() {
        return idpMetadataUrlConnectTimeout;
    }

    /**
     * Null is accepted and replaces the 10_000 default.
     */
    public void setIdpMetadataUrlConnectTimeout(Integer idpMetadataUrlConnectTimeout) {
        this.idpMetadataUrlConnectTimeout = idpMetadataUrlConnectTimeout;
    }

    public Integer getIdpMetadataUrlIdleTimeout() {
        return idpMetadataUrlIdleTimeout;
    }

    public void setIdpMetadataUrlIdleTimeout(Integer idpMetadataUrlIdleTimeout) {
        this.idpMetadataUrlIdleTimeout = idpMetadataUrlIdleTimeout;
    }

    public String getIdpMetadataFile() {
        return idpMetadataFile;
    }

    public void setIdpMetadataFile(String idpMetadataFile) {
        this.idpMetadataFile = idpMetadataFile;
    }
}
