// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.redis;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.Limit;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.stream.StreamMessageListenerContainer;
import org.springframework.stereotype.Component;
import org.station.core.tool.utils.SpringUtil;

/**
 * Announces cache updates on the Redis stream "station:cache:update"; every instance reads the
 * stream and hands each update to the LocalCacheHolder beans of that cache name. The publishing
 * instance reloads its own holders before publishing and skips its own entries on the stream.
 */
@Slf4j
@Component
public class RedisStreamUtil implements SmartInitializingSingleton, DisposableBean {
    public static final String STREAM_KEY = "station:cache:update";

    private final RedisConnectionFactory connectionFactory;
    private final ObjectProvider<LocalCacheHolder> holders;
    private final String origin = UUID.randomUUID().toString();
    private StreamMessageListenerContainer<String, MapRecord<String, String, String>> container;

    public RedisStreamUtil(RedisConnectionFactory connectionFactory, ObjectProvider<LocalCacheHolder> holders) {
        this.connectionFactory = connectionFactory;
        this.holders = holders;
    }

    /**
     * Reloads this instance's holders of the cache, then announces to the other instances that key
     * of the cache changed (value: a version or marker).
     */
    public static void publishUpdateEvent(String cacheName, String key, Object value) {
        RedisStreamUtil self = SpringUtil.getBean(RedisStreamUtil.class);
        Map<String, String> update = Map.of("cache", cacheName, "key", key, "value", String.valueOf(value),
                "ts", String.valueOf(System.currentTimeMillis()), "origin", self.origin);
        self.refreshHolders(update);
        StringRedisTemplate template = SpringUtil.getBean(StringRedisTemplate.class);
        template.opsForStream().add(STREAM_KEY, update);
        template.opsForStream().trim(STREAM_KEY, 1000);
    }

    @Override
    public void afterSingletonsInstantiated() {
        container = StreamMessageListenerContainer.create(connectionFactory,
                StreamMessageListenerContainer.StreamMessageListenerContainerOptions.builder()
                        .pollTimeout(Duration.ofSeconds(1)).build());
        // From the stream's last entry on, then from each consumed one: ReadOffset.latest() reads "$"
        // at every poll and so drops the updates announced while the previous ones are handled.
        List<MapRecord<String, Object, Object>> last = new StringRedisTemplate(connectionFactory).opsForStream()
                .reverseRange(STREAM_KEY, Range.unbounded(), Limit.limit().count(1));
        ReadOffset start = ReadOffset.from(last == null || last.isEmpty() ? "0-0" : last.get(0).getId().getValue());
        container.receive(StreamOffset.create(STREAM_KEY, start), this::onUpdate);
        container.start();
    }

    private void onUpdate(MapRecord<String, String, String> update) {
        if (!origin.equals(update.getValue().get("origin"))) {
            refreshHolders(update.getValue());
        }
    }

    private void refreshHolders(Map<String, String> body) {
        holders.orderedStream().forEach(holder -> {
            if (holder.cacheName().equals(body.get("cache"))) {
                try {
                    holder.refresh(body.get("key"), body.get("value"), Long.parseLong(body.get("ts")));
                } catch (RuntimeException e) {
                    log.error("缓存{}刷新失败", holder.cacheName(), e);
                }
            }
        });
    }

    @Override
    public void destroy() {
        if (container != null) {
            container.stop();
        }
    }
}
