/*
 * Boots a Spring application that builds a WebFlux client pointed at connect.url and hands it to
 * ConnectAdmin together with the connector configs bound from connect.connectors.
 */
package inc.yukawa.chain.kafka.connect.admin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Starts the service: a ConnectClientWebFlux for the Kafka Connect at connect.url, and a
 * ConnectAdmin for the connectors configured under connect.connectors (name to config).
 */
@SpringBootApplication
public class ConnectAdminApplication {

  public static void main(String[] args) {
    SpringApplication.run(ConnectAdminApplication.class, args);
  }

  @Bean
  @ConfigurationProperties("connect.connectors")
  public Map<String, Map<String, Object>> connectors() {
    // A LinkedHashMap keeps the connectors in the order the properties list them; Spring fills it
    // after the bean is created.
    return new LinkedHashMap<>();
  }

  @Bean
  public ConnectClientWebFlux connectClient(WebClient.Builder builder, @Value("${connect.url}") String url) {
    return new ConnectClientWebFlux(builder.baseUrl(url).build());
  }

  @Bean
  public ConnectAdmin connectAdmin(ConnectClient connectClient) {
    // Because the application class is proxied, calling connectors() here returns the bound
    // container bean rather than a fresh empty map.
    return new ConnectAdmin(connectClient, connectors());
  }
}
