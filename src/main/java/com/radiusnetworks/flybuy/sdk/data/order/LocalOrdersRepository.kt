/*
 * Room-backed order cache in which each method forwards to OrderDao, so reads come back in id
 * order.
 */
package com.radiusnetworks.flybuy.sdk.data.order

import com.radiusnetworks.flybuy.sdk.data.room.database.AppDatabase
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order

/**
 * The orders cached on the device.
 */
interface LocalOrdersRepository {
    fun getAll(): List<Order>
    fun replaceAll(orders: List<Order>)
    fun insert(order: Order)
}

internal class LocalOrdersDataStore(appDatabase: AppDatabase) : LocalOrdersRepository {
    private val orderDao = appDatabase.orderDao()

    override fun getAll(): List<Order> = orderDao.getAll()

    override fun replaceAll(orders: List<Order>) = orderDao.replaceAll(orders)

    /**
     * A single order goes through the list insert and overwrites a stored order with the same key.
     */
    override fun insert(order: Order) = orderDao.insertAll(listOf(order))
}
