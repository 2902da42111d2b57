/*
 * Marker interface that extends the SDK interface and adds no members.
 */
package com.zenrorel.ywx.sign

import cn.org.bjca.sdk.core.kit.SdkInterface

interface SignService : SdkInterface {

}
