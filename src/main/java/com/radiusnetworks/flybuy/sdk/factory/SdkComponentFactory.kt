/*
 * Builds the SDK's data-layer objects from an Android Context. The provider methods create local
 * repositories backed by the AppDatabase from AppDatabase.getInstance, and remote data stores that
 * take only a context. Callers then pass one local and one remote repository into
 * createOrdersOperation or createSitesOperation. Each of these wraps the remote repository in its
 * remote operation before combining it with the local store. The object keeps no state of its own,
 * so every call constructs a new instance.
 */
package com.radiusnetworks.flybuy.sdk.factory

import android.content.Context

import com.radiusnetworks.flybuy.sdk.data.customer.CustomersDataStore
import com.radiusnetworks.flybuy.sdk.data.customer.CustomersRepository
import com.radiusnetworks.flybuy.sdk.data.operations.ConfigOperation
import com.radiusnetworks.flybuy.sdk.data.operations.OrdersOperation
import com.radiusnetworks.flybuy.sdk.data.operations.RemoteOrdersOperation
import com.radiusnetworks.flybuy.sdk.data.operations.RemoteSitesOperation
import com.radiusnetworks.flybuy.sdk.data.operations.SitesOperation
import com.radiusnetworks.flybuy.sdk.data.order.LocalOrdersDataStore
import com.radiusnetworks.flybuy.sdk.data.order.LocalOrdersRepository
import com.radiusnetworks.flybuy.sdk.data.order.RemoteOrdersDataStore
import com.radiusnetworks.flybuy.sdk.data.order.RemoteOrdersRepository
import com.radiusnetworks.flybuy.sdk.data.room.database.AppDatabase
import com.radiusnetworks.flybuy.sdk.data.site.LocalSitesDataStore
import com.radiusnetworks.flybuy.sdk.data.site.LocalSitesRepository
import com.radiusnetworks.flybuy.sdk.data.site.RemoteSitesDataStore
import com.radiusnetworks.flybuy.sdk.data.site.RemoteSitesRepository

/**
 * This class combines remote and local repositories to create operations and data stores.
 */
object SdkComponentFactory {

    /**
     * Passing applicationContext means the store keeps the process-wide context rather than
     * whatever Context the caller gave, such as an Activity. The customers store gets the customer
     * DAO rather than the whole database.
     */
    internal fun provideCustomersRepository(context: Context): CustomersRepository =
        CustomersDataStore(
            AppDatabase.getInstance(context.applicationContext).customerDao(),
            context.applicationContext
        )

    /**
     * The remote repository is not handed over directly: it is first wrapped by
     * createRemoteOrdersOperation, so OrdersOperation receives the local store plus that wrapper.
     */
    internal fun createOrdersOperation(
        localDataStore: LocalOrdersRepository,
        remoteDataStore: RemoteOrdersRepository
    ): OrdersOperation =
        OrdersOperation(
            localDataStore = localDataStore,
            remoteOperation = createRemoteOrdersOperation(remoteDataStore)
        )

    /**
     * Same wiring as createOrdersOperation, applied to the sites repositories.
     */
    internal fun createSitesOperation(
        localDataStore: LocalSitesRepository,
        remoteDataStore: RemoteSitesRepository
    ): SitesOperation =
        SitesOperation(
            localDataStore = localDataStore,
            remoteOperation = createRemoteSitesOperation(remoteDataStore)
        )

    /**
     * Reached only through createOrdersOperation, which supplies the remote repository.
     */
    private fun createRemoteOrdersOperation(remoteDataStore: RemoteOrdersRepository): RemoteOrdersOperation =
        RemoteOrdersOperation(
            remoteDataStore = remoteDataStore
        )

    /**
     * Reached only through createSitesOperation.
     */
    private fun createRemoteSitesOperation(remoteDataStore: RemoteSitesRepository): RemoteSitesOperation =
        RemoteSitesOperation(
            remoteDataStore = remoteDataStore
        )

    /**
     * Local stores take the whole database instance, unlike the customers store, which takes a
     * single DAO.
     */
    internal fun provideLocalOrdersRepository(context: Context): LocalOrdersRepository =
        LocalOrdersDataStore(
            appDatabase = AppDatabase.getInstance(context.applicationContext)
        )

    internal fun provideLocalSitesRepository(context: Context): LocalSitesRepository =
        LocalSitesDataStore(
            database = AppDatabase.getInstance(context.applicationContext)
        )

    /**
     * Remote stores receive only the application context and no database.
     */
    internal fun provideRemoteOrdersRepository(context: Context): RemoteOrdersRepository =
        RemoteOrdersDataStore(
            context = context.applicationContext
        )

    internal fun provideRemoteSitesRepository(context: Context): RemoteSitesRepository =
        RemoteSitesDataStore(
            context = context.applicationContext
        )

    /**
     * Hands the context to ConfigOperation exactly as received.
     */
    internal fun provideConfigOperation(context: Context): ConfigOperation =
        ConfigOperation(
            context = context
        )
}
