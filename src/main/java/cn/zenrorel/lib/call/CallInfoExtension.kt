/*
 * Builds a string map of patient fields from a CallInfo, preferring its single customer and
 * otherwise the first listed customer whose phone is non-empty.
 */
package cn.zenrorel.lib.call

/**
 * toMap gives null only for a null customer, so the customers list is consulted only when customer
 * is null.
 */
fun CallInfo.getPatientInfo(): Map<String, String>? {
    // 优先使用customer对象
    customer.toMap()?.let { return it }

    // 如果customer为空，尝试从customers列表中查找第一个有效的手机号
    customers?.firstOrNull { !it?.phone.isNullOrEmpty() }?.let { customer ->
        return customer.toMap()
    }

    return null
}

/**
 * Null or empty fields are left out, so a non-null Customer always yields a map, possibly an empty
 * one.
 */
fun Customer?.toMap(): Map<String, String>? {
    return this?.let { customer ->
        mutableMapOf<String, String>().apply {
            customer.id?.takeIf { it.isNotEmpty() }?.let { put("id", it) }
            customer.phone?.takeIf { it.isNotEmpty() }?.let { put("phone", it) }
            customer.name?.takeIf { it.isNotEmpty() }?.let { put("name", it) }
            customer.emrNo?.takeIf { it.isNotEmpty() }?.let { put("emrNo", it) }
            customer.membershipId?.takeIf { it.isNotEmpty() }?.let { put("membershipId", it) }
        }
    }
}
