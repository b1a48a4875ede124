/*
 * Saves script content as versions. Submitting a script that already has an id inserts a new row
 * whose originId points back at that id. The insert is skipped when the MD5 of the content equals
 * the contentMd5 the caller sent, and the earlier id is returned.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.model.ScriptInfo;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

@Service
public class ScriptInfoService extends IntIdService<ScriptInfo> {

    public Integer create(@NonNull ScriptInfo data, String userId) {
        Assert.isTrue(StringUtils.isNotBlank(data.getContent()), "脚本内容为空");
        Integer originId = data.getId();
        if (Objects.nonNull(originId)) {
            data.setOriginId(originId);
            data.setId(null);
        }
        String originMd5 = data.getContentMd5();
        String md5 = DigestUtils.md5Hex(data.getContent());
        // Unchanged text hashes to the same hex, so originId comes back. originId is null if the
        // data had no id.
        if (StringUtils.isNotBlank(originMd5) && originMd5.equals(md5)) {
            return originId;
        }
        data.setContentMd5(md5);
        data.setCreateUser(userId);
        data.setCreateTime(new Date());
        data.setModifyTime(data.getCreateTime());
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "数据插入失败");
        return data.getId();
    }
}
