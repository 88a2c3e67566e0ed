// Stands in for the UserX SDK's ThirdPartyId (pro.userx, not served by the registry): the analytics services
// whose ids a session upload may carry.
package pro.userx.server.model.request;

public enum ThirdPartyId {
    FIREBASE,
    APPMETRICA
}
