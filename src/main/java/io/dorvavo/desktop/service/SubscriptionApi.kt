/*
 * Declares the suspending calls a client makes against a subscription service, each addressed to
 * an explicit ServiceEndpoint rather than a fixed host. Register, login and recover take
 * credentials and yield an AuthResult, while the account, document, trial, checkout, order,
 * device, password, logout and delete calls take a token string instead.
 */
package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.AccountInfo
import io.dorvavo.desktop.model.AuthResult
import io.dorvavo.desktop.model.OrderInfo
import io.dorvavo.desktop.model.PlansResult
import io.dorvavo.desktop.model.ServiceEndpoint
import io.dorvavo.desktop.model.SubscriptionDocument

interface SubscriptionApi {
    suspend fun register(ep: ServiceEndpoint, login: String, password: String, deviceName: String): AuthResult
    /**
     * replaceDeviceId defaults to null, so calls passing only the four leading arguments still
     * compile.
     */
    suspend fun login(ep: ServiceEndpoint, login: String, password: String, deviceName: String, replaceDeviceId: String? = null): AuthResult
    suspend fun recover(ep: ServiceEndpoint, login: String, recoveryKey: String, newPassword: String, deviceName: String): AuthResult
    suspend fun account(ep: ServiceEndpoint, token: String): AccountInfo
    suspend fun document(ep: ServiceEndpoint, token: String): SubscriptionDocument
    /**
     * Unlike document, this fetch takes a url string and no token.
     */
    suspend fun keyDocument(ep: ServiceEndpoint, url: String): SubscriptionDocument
    suspend fun startTrial(ep: ServiceEndpoint, token: String): AccountInfo
    /**
     * plans, like health, needs only the endpoint, with no credentials or token.
     */
    suspend fun plans(ep: ServiceEndpoint): PlansResult
    suspend fun checkout(ep: ServiceEndpoint, token: String, planId: String): OrderInfo
    suspend fun order(ep: ServiceEndpoint, token: String, orderId: String): OrderInfo
    suspend fun removeDevice(ep: ServiceEndpoint, token: String, deviceId: String): AccountInfo
    suspend fun changePassword(ep: ServiceEndpoint, token: String, password: String, newPassword: String): AccountInfo
    suspend fun logout(ep: ServiceEndpoint, token: String)
    suspend fun deleteAccount(ep: ServiceEndpoint, token: String, password: String)
    suspend fun health(ep: ServiceEndpoint)
}
